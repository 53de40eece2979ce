package abbi.io.abbisdk;

import android.view.View;

/**
 * The outcome of an element search: the view found (null for none) for its spec, and whether it is
 * shown.
 */
public class FoundElement {
    private final View view;
    private final ElementSpec spec;
    private boolean shown;

    public FoundElement(View view, ElementSpec spec) {
        this.view = view;
        this.spec = spec;
    }

    public View getView() {
        return view;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
