package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class DisplayUtils {
    private DisplayUtils() {}

    /** Whether the activity is alive and has a view hierarchy to search. */
    public static boolean isActivityReady(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed() && activity.getWindow() != null
                && activity.getWindow().peekDecorView() != null;
    }

    /** The current activity's decor view, or null without a current activity. */
    public static View getRootView() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        return activity != null && activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
    }

    public static String getContentDescription(WeakReference<View> view) {
        CharSequence description = view.get() != null ? view.get().getContentDescription() : null;
        return description != null ? description.toString() : null;
    }

    /** A TextView's text, null for other views. */
    public static String getViewText(WeakReference<View> view) {
        if (view.get() instanceof TextView) {
            CharSequence text = ((TextView) view.get()).getText();
            return text != null ? text.toString() : null;
        }
        return null;
    }

    public static String getClassSimpleName(Class<?> cls) {
        return cls != null ? cls.getSimpleName() : null;
    }

    public static boolean isOverlayAllowed() {
        return SdkConfig.getInstance().isOverlayAllowed();
    }

    /** The size in pixels of the display the view is shown on. */
    public static Point getScreenSize(View view) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** Whether the second view is the first one or lies inside it. */
    public static boolean isSameRoot(WeakReference<View> root, WeakReference<View> view) {
        Object cursor = view.get();
        while (cursor != null && cursor != root.get()) {
            cursor = cursor instanceof View ? ((View) cursor).getParent() : null;
        }
        return cursor != null;
    }

    /** The item view shown for an adapter position, or null when that item is not laid out. */
    public static View getItemView(int position, AdapterView<?> adapterView) {
        int index = position - adapterView.getFirstVisiblePosition();
        return index >= 0 && index < adapterView.getChildCount() ? adapterView.getChildAt(index) : null;
    }
}
