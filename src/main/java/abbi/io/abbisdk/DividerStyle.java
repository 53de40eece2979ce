package abbi.io.abbisdk;

/**
 * How a NodeListView divides its items: whether a divider is drawn, and its colour string.
 */
public class DividerStyle {

    private boolean enabled;
    private String color;

    public DividerStyle(boolean enabled, String color) {
        this.enabled = enabled;
        this.color = color;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getColor() {
        return color;
    }
}
