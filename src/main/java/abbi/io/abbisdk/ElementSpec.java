package abbi.io.abbisdk;

/**
 * What to find on screen: the element's locator, the filter to search with, and an extra scroll offset.
 */
public class ElementSpec {
    private final ElementLocator locator;
    private final ElementFilter filter;
    private int offset;

    public ElementSpec(ElementLocator locator, ElementFilter filter) {
        this.locator = locator;
        this.filter = filter;
    }

    public ElementLocator getLocator() {
        return locator;
    }

    public ElementFilter getFilter() {
        return filter;
    }

    public int getOffset() {
        return offset;
    }

    public ElementSpec setOffset(int offset) {
        this.offset = offset;
        return this;
    }
}
