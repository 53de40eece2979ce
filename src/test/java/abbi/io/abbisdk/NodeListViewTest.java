/*
 * Lays out a NodeListView of three rows, each 10 pixels high, in a 100x200 box and checks its
 * divider decoration. An enabled style with a valid colour leaves a gap above every row but the
 * first. A disabled style or an unparseable colour adds no decoration.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NodeListViewTest {

    /**
     * Applies the styles in order, then sets the adapter and measures and lays out at once, so
     * child positions can be read without a looper.
     */
    private static NodeListView list(DividerStyle... styles) {
        NodeListView v = new NodeListView(RuntimeEnvironment.getApplication());
        for (DividerStyle s : styles) {
            v.setDivider(s);
        }
        v.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
                View c = new View(p.getContext());
                c.setLayoutParams(new RecyclerView.LayoutParams(-1, 10));
                return new RecyclerView.ViewHolder(c) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {}
            public int getItemCount() {
                return 3;
            }
        });
        v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 100, 200);
        return v;
    }

    @Test
    public void enabledDividerReservesGapAboveEveryItemButFirst() {
        NodeListView v = list(new DividerStyle(true, "#ff0000"));
        assertEquals(3, v.getChildCount());
        assertEquals(0, v.getChildAt(0).getTop());
        // With 10-pixel rows the tops 0, 12 and 24 show a 2-pixel gap above each row after the
        // first.
        assertEquals(12, v.getChildAt(1).getTop());
        assertEquals(24, v.getChildAt(2).getTop());
    }

    @Test
    public void disabledOrBadColourAddsNoDivider() {
        // Neither style adds a decoration, so the rows touch and the second row starts at 10.
        NodeListView v = list(new DividerStyle(false, "#ff0000"), new DividerStyle(true, "nocolour"));
        assertEquals(0, v.getItemDecorationCount());
        assertEquals(10, v.getChildAt(1).getTop());
    }
}
