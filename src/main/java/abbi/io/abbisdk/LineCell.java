package abbi.io.abbisdk;

/**
 * A connector cell: "vertical", "horizontal", "horizontal_vertical", "left", "right" or "blank".
 */
public class LineCell extends Cell {

    public LineCell(String shape) {
        this.shape = shape;
    }
}
