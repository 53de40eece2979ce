package abbi.io.abbisdk;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Where a view is: its top on screen and its path from the root.
 */
public class ViewMetrics {
    private final View view;
    private boolean ignoreClass;

    ViewMetrics(View view) {
        this.view = view;
    }

    public void setIgnoreClass(boolean ignoreClass) {
        this.ignoreClass = ignoreClass;
    }

    public int getTop() {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * The path from the root to the view, one "ClassName:index" step per view joined by "/", the
     * index being the view's place in its parent (0 for the root); only the index when classes are
     * ignored.
     */
    public String getSortValue() {
        StringBuilder value = new StringBuilder();
        View v = view;
        while (v != null) {
            ViewParent parent = v.getParent();
            int index = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(v) : 0;
            String step = ignoreClass ? String.valueOf(index) : DisplayUtils.getClassSimpleName(v.getClass()) + ":" + index;
            value.insert(0, value.length() > 0 ? step + "/" : step);
            v = parent instanceof View ? (View) parent : null;
        }
        return value.toString();
    }
}
