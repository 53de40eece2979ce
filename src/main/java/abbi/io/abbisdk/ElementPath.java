package abbi.io.abbisdk;

import java.util.List;

/**
 * An element's recorded path: the nodes from the root to the element, each node's index in its
 * parent, the path as a sort key (see ViewMetrics.getSortValue) and the element's top on screen.
 */
public class ElementPath {
    private final List<PathNode> nodes;
    private final List<Integer> indexes;
    private final String sortKey;
    private final int targetTop;

    public ElementPath(List<PathNode> nodes, List<Integer> indexes, String sortKey, int targetTop) {
        this.nodes = nodes;
        this.indexes = indexes;
        this.sortKey = sortKey;
        this.targetTop = targetTop;
    }

    public List<PathNode> getNodes() {
        return nodes;
    }

    public List<Integer> getIndexes() {
        return indexes;
    }

    public String getSortKey() {
        return sortKey;
    }

    public int getTargetTop() {
        return targetTop;
    }
}
