package abbi.io.abbisdk;

/**
 * One view on an element's recorded path.
 */
public class PathNode {
    private final int viewId;

    /** @param viewId the view's id, -1 for none */
    public PathNode(int viewId) {
        this.viewId = viewId;
    }

    public int getViewId() {
        return viewId;
    }
}
