package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Runs the element search on a given activity's own window.
 */
public class ElementSearch {
    private final WeakReference<Activity> activity;
    private final ElementSpec spec;
    private final boolean scroll;

    public ElementSearch(Activity activity, ElementSpec spec, boolean scroll) {
        this.activity = new WeakReference<>(activity);
        this.spec = spec;
        this.scroll = scroll;
    }

    /** The view the spec describes, or null. */
    public View find() {
        Activity a = activity.get();
        if (a == null || a.getWindow() == null) {
            return null;
        }
        return ViewFinder.findElementInContainer(spec, scroll, new WeakReference<>(a.getWindow().getDecorView()));
    }
}
