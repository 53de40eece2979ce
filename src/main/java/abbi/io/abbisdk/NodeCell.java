/*
 * Holds a flow node's cell as public mutable fields. The constructor sets the display properties,
 * while index, state and the selected, hovered and highlighted flags start at 0 or false and are
 * changed afterwards, through setters or directly.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

/**
 * The cell of one flow node, numbered by its index.
 */
public class NodeCell extends Cell {

    public int type;
    public String text;
    public boolean root;
    public boolean locked;
    /**
     * Kept by reference, so changing the Point that was passed in also moves this cell.
     */
    public Point position;
    /**
     * Boxed so a node may have no id; getId returns it unchanged, possibly null.
     */
    public Integer id;
    public int pathColor;
    public String style;
    public String extra;
    public boolean localize;
    public boolean visible;
    /**
     * Set after construction through setIndex; until then it reads 0.
     */
    public int index;
    public int state;
    public boolean selected;
    public boolean hovered;
    public boolean highlighted;

    public NodeCell(int type, String text, boolean root, boolean locked, Point position, Integer id, int pathColor,
                    String style, String extra, boolean localize, boolean visible) {
        this.type = type;
        this.text = text;
        this.root = root;
        this.locked = locked;
        this.position = position;
        this.id = id;
        this.pathColor = pathColor;
        this.style = style;
        this.extra = extra;
        this.localize = localize;
        this.visible = visible;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Integer getId() {
        return id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHovered() {
        return hovered;
    }

    public void setHovered(boolean hovered) {
        this.hovered = hovered;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
