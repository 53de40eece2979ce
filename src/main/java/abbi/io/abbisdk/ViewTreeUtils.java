package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ViewTreeUtils {
    private ViewTreeUtils() {}

    /**
     * How far a view's path (ViewMetrics.getSortValue) is from a recorded sort key: one point per
     * step that differs and per step only one of them has; 0 for the same path. A step without a
     * class name matches a step of the same index.
     */
    public static int computeSortScore(String value, String key) {
        String[] values = value.split("/");
        String[] keys = key.split("/");
        int score = Math.abs(values.length - keys.length);
        for (int i = 0; i < Math.min(values.length, keys.length); i++) {
            if (!values[i].equals(keys[i]) && !keys[i].endsWith(":" + values[i])) {
                score++;
            }
        }
        return score;
    }

    /** The AppBarLayout among the coordinator's children, or null. */
    public static AppBarLayout findAppBarLayout(ViewGroup coordinator) {
        for (int i = 0; i < coordinator.getChildCount(); i++) {
            if (coordinator.getChildAt(i) instanceof AppBarLayout) {
                return (AppBarLayout) coordinator.getChildAt(i);
            }
        }
        return null;
    }

    public static void collapseAppBar(Object appBarLayout) {
        if (appBarLayout instanceof AppBarLayout) {
            ((AppBarLayout) appBarLayout).setExpanded(false, true);
        }
    }

    /** The shown views whose visible rect meets the rect, in drawing order: the topmost is last. */
    public static ArrayList<WeakReference<View>> listViewsInRect(WeakReference<ViewGroup> root, Rect rect) {
        ArrayList<WeakReference<View>> views = new ArrayList<>();
        addViewsInRect(root.get(), rect, views);
        return views;
    }

    private static void addViewsInRect(View view, Rect rect, ArrayList<WeakReference<View>> views) {
        Rect visible = new Rect();
        if (view != null && view.isShown() && view.getGlobalVisibleRect(visible) && Rect.intersects(visible, rect)) {
            views.add(new WeakReference<>(view));
            if (view instanceof ViewGroup) {
                // children draw in index order, those raised higher (z) after the others
                List<View> children = new ArrayList<>();
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    children.add(((ViewGroup) view).getChildAt(i));
                }
                Collections.sort(children, (a, b) -> Float.compare(a.getZ(), b.getZ()));
                for (View child : children) {
                    addViewsInRect(child, rect, views);
                }
            }
        }
    }

    /** Scrolls the item at the adapter index into view, the offset past the list's start. */
    public static void scrollRecycler(RecyclerView recycler, int index, int offset) {
        if (recycler.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(index, offset);
        } else {
            recycler.scrollToPosition(index);
        }
    }
}
