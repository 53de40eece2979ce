/*
 * Tests ViewFinder on views in a Robolectric activity that the ActivityTracker follows. Each test
 * adds views under a vertical LinearLayout root and idles the main looper so layout runs. It then
 * looks up an ElementSpec made of an ElementLocator and an optional ElementFilter, and checks
 * which view comes back. The lookups go by id and id name, by class and content pattern ranked by
 * recorded top and path, by index inside a RecyclerView with scrolling, and among duplicate ids.
 * Other tests check whether scrolling or a covering view changes what counts as shown.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class ViewFinderTest {
    private Activity act;
    private LinearLayout root;

    @Before
    public void setUp() {
        // The tracker is registered before the activity is built, so it receives that activity's
        // lifecycle callbacks from creation on.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        act = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        act.setContentView(root);
    }

    private TextView tv(ViewGroup parent, String text, int id) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setId(id);
        parent.addView(t);
        return t;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, so the views a test has just added are laid out before the lookup; the scroll
     * flag is passed through unchanged.
     */
    private FoundElement find(ElementLocator locator, ElementFilter filter, boolean scroll) {
        idle();
        return ViewFinder.findElement(new WeakReference<>(act), new ElementSpec(locator, filter), scroll, true);
    }

    /**
     * Builds a filter from a content regex, which may be null, and whether to skip the content
     * description.
     */
    private static ElementFilter filter(String pattern, boolean skipDescription) {
        ElementFilter f = new ElementFilter();
        f.getOptions().setContentPattern(pattern).setSkipDescription(skipDescription);
        return f;
    }

    @Test
    public void findsById() {
        TextView a = tv(root, "A", View.generateViewId());
        TextView b = tv(root, "B", android.R.id.text1);
        FoundElement found = find(new ElementLocator(2, "TextView").setViewId(a.getId()), null, false);
        assertSame(a, found.getView());
        assertTrue(found.isShown());
        // an id no longer there falls back to the id name, here a system one
        ElementLocator byName = new ElementLocator(2, "TextView").setViewId(0x7f0fffff).setViewIdName("text1");
        assertSame(b, find(byName, null, false).getView());
    }

    @Test
    public void findsByClassAndContentPatternThenTopAndPath() {
        LinearLayout row = new LinearLayout(act);
        root.addView(row);
        TextView a = tv(row, "Price 1", View.NO_ID);
        tv(row, "Price 2", View.NO_ID);
        tv(root, "Other", View.NO_ID);
        TextView c = tv(root, "Price 3", View.NO_ID);
        idle();
        // Records a's path from the root and its top on screen, which is what the locator's
        // ElementPath stores.
        ViewMetrics m = ViewMetricsFactory.create(a);
        ElementFilter f = filter("Price \\d", false);
        ElementLocator l = new ElementLocator(2, "TextView").setPath(new ElementPath(null, null, m.getSortValue(), m.getTop()));
        // The pattern matches a, its sibling and c; with a's own path and top recorded, a is
        // picked.
        assertSame(a, find(l, f, false).getView());
        // Keeping a's path but recording a top 5 pixels below c's makes c the match, so here the
        // recorded top outweighs the path.
        l.setPath(new ElementPath(null, null, m.getSortValue(), ViewMetricsFactory.create(c).getTop() + 5));
        assertSame(c, find(l, f, false).getView());
    }

    @Test
    public void findsItemInRecyclerByIndexAndScrollsToIt() {
        RecyclerView rv = new RecyclerView(act);
        rv.setId(View.generateViewId());
        rv.setLayoutManager(new LinearLayoutManager(act));
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
                TextView t = new TextView(act);
                t.setMinHeight(100);
                return new RecyclerView.ViewHolder(t) {};
            }

            public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
                ((TextView) h.itemView).setText("Item " + i);
            }

            public int getItemCount() {
                return 30;
            }
        });
        root.addView(rv, -1, -1);
        ElementFilter f = filter(null, true);
        // Looks for the child at index 2 of the RecyclerView found by its id; each row is at least
        // 100 pixels high.
        ElementLocator l = new ElementLocator(2, "TextView").setParentIndex(2)
                .setParentLocator(new ElementLocator(2, "RecyclerView").setViewId(rv.getId()));
        assertEquals("Item 2", ((TextView) find(l, f, false).getView()).getText().toString());
        l.setParentIndex(20);
        // Item 20 is not laid out, so the first lookup returns no view but scrolls the list; the
        // second lookup finds it.
        assertNull(find(l, f, true).getView());
        assertEquals("Item 20", ((TextView) find(l, f, true).getView()).getText().toString());
    }

    @Test
    public void duplicateIdsToldApartByClass() {
        int id = View.generateViewId();
        Button hidden = new Button(act);
        hidden.setId(id);
        hidden.setContentDescription("d");
        // The invisible Button shares the id and description with t, and the third view shares
        // only the description.
        hidden.setVisibility(View.INVISIBLE);
        root.addView(hidden);
        TextView t = tv(root, "x", id);
        t.setContentDescription("d");
        tv(root, "y", View.NO_ID).setContentDescription("d");
        // Of the views with this id and description, only the TextView is returned.
        assertSame(t, find(new ElementLocator(1, "TextView").setViewId(id).setDescription("d"), null, false).getView());
    }

    @Test
    public void isViewShownScrollsScrollViewToView() {
        ScrollView sv = new ScrollView(act);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(new View(act), -1, 2000);
        TextView t = tv(col, "T", View.NO_ID);
        sv.addView(col);
        root.addView(sv, -1, -1);
        idle();
        // The text sits below a 2000-pixel spacer; the check with scrolling answers false, but
        // after idling the ScrollView has moved and the next check, without scrolling, finds it
        // shown.
        assertFalse(ViewFinder.isViewShown(t, true, true, 0));
        idle();
        assertTrue(sv.getScrollY() > 0);
        assertTrue(ViewFinder.isViewShown(t, false, true, 0));
    }

    @Test
    public void coveredViewIsShownOnlyWhenOverlaysAllowed() {
        FrameLayout frame = new FrameLayout(act);
        root.addView(frame);
        TextView t = tv(frame, "T", View.generateViewId());
        frame.addView(new View(act), -1, -1);
        idle();
        // The full-size view added after t covers it; with the third argument true that makes t
        // not shown, and with it false t counts as shown.
        assertFalse(ViewFinder.isViewShown(t, false, true, 0));
        assertTrue(ViewFinder.isViewShown(t, false, false, 0));
        // Allowing overlays makes the covered view count as shown; the flag is put back in finally
        // because SdkConfig is a shared singleton.
        SdkConfig.getInstance().setOverlayAllowed(true);
        try {
            assertTrue(ViewFinder.isViewShown(t, false, true, 0));
        } finally {
            SdkConfig.getInstance().setOverlayAllowed(false);
        }
    }

    @Test
    public void unknownElementOrFinishingActivityGiveNull() {
        ElementLocator l = new ElementLocator(2, "TextView").setViewId(tv(root, "A", View.generateViewId()).getId());
        assertNotNull(find(l, null, false).getView());
        // An element that matches nothing still gives a result whose view is null, while a
        // finishing activity gives no result at all.
        assertNull(find(new ElementLocator(2, "ImageView").setViewId(12345), null, false).getView());
        act.finish();
        assertNull(find(l, null, false));
    }
}
