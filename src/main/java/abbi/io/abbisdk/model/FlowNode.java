package abbi.io.abbisdk.model;

import java.util.HashMap;

import abbi.io.abbisdk.NodeContent;

/**
 * One node of a flow. It continues to its next id, or for a branch node (type 5) to its "yes" and
 * "no" branches. A text node (type 7) carries its text.
 */
public class FlowNode {

    private Integer id;
    private int type;
    private String label;
    private NodeContent.NodeText text;
    private boolean locked;
    private String style;
    private boolean visible;
    private Integer nextId;
    private HashMap<String, Integer> branches;

    public FlowNode(Integer id, int type, String label, NodeContent.NodeText text, boolean locked, String style,
                    boolean visible, Integer nextId, HashMap<String, Integer> branches) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.text = text;
        this.locked = locked;
        this.style = style;
        this.visible = visible;
        this.nextId = nextId;
        this.branches = branches;
    }

    public Integer getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public NodeContent.NodeText getText() {
        return text;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getStyle() {
        return style;
    }

    public boolean isVisible() {
        return visible;
    }

    public Integer getNextId() {
        return nextId;
    }

    public HashMap<String, Integer> getBranches() {
        return branches;
    }
}
