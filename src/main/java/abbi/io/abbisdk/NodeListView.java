/*
 * Provides a vertical RecyclerView list that, when built in code, sets up its scrollbars through a
 * reflective call, and that can draw an optional divider between items. setDivider builds a
 * 2-pixel coloured ShapeDrawable and attaches it as an ItemDivider. The divider reserves space
 * above every item but the first in getItemOffsets and paints a line below each visible child but
 * the last in onDraw.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;

public class NodeListView extends RecyclerView {

    public NodeListView(Context context) {
        super(context);

        setLayoutManager(new LinearLayoutManager(context));

        TypedArray a = null;
        try {
            // The empty attribute set only supplies the TypedArray argument initializeScrollbars
            // takes, and it is recycled in finally even when the reflective call fails.
            a = context.getTheme().obtainStyledAttributes(new int[0]);
            // Scrollbars are initialized through the hidden View method
            Method initializeScrollbars = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
            initializeScrollbars.invoke(this, a);

            setVerticalScrollBarEnabled(true);
        } catch (Throwable e) {
            // Throwable is caught, so a missing or inaccessible hidden method is only logged and
            // the list is left without initialized scrollbars.
            Logger.error(e.getMessage());
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void setDivider(DividerStyle style) {
        try {
            if (style.isEnabled()) {
                ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());

                shapeDrawable.setIntrinsicHeight(2);
                // Color.parseColor throws on an unrecognized string, and the catch logs it without
                // adding a divider.
                shapeDrawable.getPaint().setColor(Color.parseColor(style.getColor()));

                // Each call adds a further decoration; none is removed here.
                addItemDecoration(new ItemDivider(shapeDrawable));
            }
        } catch(Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public static class ItemDivider extends ItemDecoration {

        public Drawable divider;

        public ItemDivider(Drawable divider) {
            this.divider = divider;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // The first adapter item gets no top gap, so gaps fall only between items.
            if(parent.getChildAdapterPosition(view) == 0) {
                return;
            }

            outRect.top = divider.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();

            for(int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The line starts at the child's bottom plus its bottom margin, filling the top
                // gap reserved for the next item.
                int dividerTop = child.getBottom() + params.bottomMargin;
                int dividerBottom = dividerTop + divider.getIntrinsicHeight();

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(c);
            }
        }
    }
}
