package abbi.io.abbisdk;

/**
 * One cell of a NodeLayout; the shape names the connector drawn in it.
 */
public abstract class Cell {

    public String shape;

    public void setShape(String shape) {
        this.shape = shape;
    }
}
