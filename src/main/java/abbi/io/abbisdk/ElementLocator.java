/*
 * Holds what an element search needs to recognise a recorded element: a fixed search type and
 * class name, with fluent setters for the rest. Each setter returns this, so a locator is built in
 * one chained expression. The setters make no checks, so unset reference fields stay null, viewId
 * stays -1 and defaultIndex stays 0. A locator can point to the locator of its enclosing list,
 * which may in turn have its own, forming a chain outward.
 */
package abbi.io.abbisdk;

/**
 * How an element was recorded: its search type, ids, class, description, path from the root and,
 * for an element inside a list, the list's locator and the item index.
 */
public class ElementLocator {
    private final int searchType;
    private final String className;
    private String description;
    private String accessibilityId;
    /**
     * -1 marks that no view id was recorded, the same sentinel that PathNode uses.
     */
    private int viewId = -1;
    private String viewIdName;
    private ElementPath path;
    private ElementLocator parentLocator;
    /**
     * Boxed so that null can tell a locator with no item index apart from index 0.
     */
    private Integer parentIndex;
    private int defaultIndex;

    public ElementLocator(int searchType, String className) {
        this.searchType = searchType;
        this.className = className;
    }

    public int getSearchType() {
        return searchType;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    public ElementLocator setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getAccessibilityId() {
        return accessibilityId;
    }

    public ElementLocator setAccessibilityId(String accessibilityId) {
        this.accessibilityId = accessibilityId;
        return this;
    }

    /** The recorded view id, -1 for none. */
    public int getViewId() {
        return viewId;
    }

    public ElementLocator setViewId(int viewId) {
        this.viewId = viewId;
        return this;
    }

    public String getViewIdName() {
        return viewIdName;
    }

    public ElementLocator setViewIdName(String viewIdName) {
        this.viewIdName = viewIdName;
        return this;
    }

    public ElementPath getPath() {
        return path;
    }

    public ElementLocator setPath(ElementPath path) {
        this.path = path;
        return this;
    }

    public ElementLocator getParentLocator() {
        return parentLocator;
    }

    public ElementLocator setParentLocator(ElementLocator parentLocator) {
        this.parentLocator = parentLocator;
        return this;
    }

    public Integer getParentIndex() {
        return parentIndex;
    }

    public ElementLocator setParentIndex(Integer parentIndex) {
        this.parentIndex = parentIndex;
        return this;
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public ElementLocator setDefaultIndex(int defaultIndex) {
        this.defaultIndex = defaultIndex;
        return this;
    }
}
