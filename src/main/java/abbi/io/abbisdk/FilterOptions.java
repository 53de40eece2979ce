package abbi.io.abbisdk;

/**
 * Settings of an element search, all off by default.
 */
public class FilterOptions {
    private boolean skipIdSearch;
    private boolean accessibilityIdOnly;
    private boolean skipDescription;
    private boolean ignoreClass;
    private String contentPattern;
    private boolean findAll;

    public boolean isSkipIdSearch() {
        return skipIdSearch;
    }

    public FilterOptions setSkipIdSearch(boolean skipIdSearch) {
        this.skipIdSearch = skipIdSearch;
        return this;
    }

    public boolean isAccessibilityIdOnly() {
        return accessibilityIdOnly;
    }

    public FilterOptions setAccessibilityIdOnly(boolean accessibilityIdOnly) {
        this.accessibilityIdOnly = accessibilityIdOnly;
        return this;
    }

    public boolean isSkipDescription() {
        return skipDescription;
    }

    public FilterOptions setSkipDescription(boolean skipDescription) {
        this.skipDescription = skipDescription;
        return this;
    }

    public boolean isIgnoreClass() {
        return ignoreClass;
    }

    public FilterOptions setIgnoreClass(boolean ignoreClass) {
        this.ignoreClass = ignoreClass;
        return this;
    }

    /** A regular expression the whole text of the element must match, or null. */
    public String getContentPattern() {
        return contentPattern;
    }

    public FilterOptions setContentPattern(String contentPattern) {
        this.contentPattern = contentPattern;
        return this;
    }

    /** Whether a search collects every match rather than stopping at the first. */
    public FilterOptions setFindAll(boolean findAll) {
        this.findAll = findAll;
        return this;
    }
}
