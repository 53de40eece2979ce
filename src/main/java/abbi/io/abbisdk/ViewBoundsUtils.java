package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.View;

public final class ViewBoundsUtils {
    private ViewBoundsUtils() {}

    /** The visible part of the view in its parent's coordinates, empty when none of it is visible. */
    public static Rect getVisibleRect(View view) {
        Rect rect = new Rect();
        if (!view.getGlobalVisibleRect(rect)) {
            rect.setEmpty();
        } else if (view.getParent() instanceof View) {
            int[] location = new int[2];
            ((View) view.getParent()).getLocationInWindow(location);
            rect.offset(-location[0], -location[1]);
        }
        return rect;
    }
}
