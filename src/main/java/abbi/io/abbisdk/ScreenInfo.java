package abbi.io.abbisdk;

/**
 * What is known of a screen: the filter options preset for searches on it.
 */
public class ScreenInfo {
    private final FilterOptions filterOptions;

    public ScreenInfo(FilterOptions filterOptions) {
        this.filterOptions = filterOptions;
    }

    public FilterOptions getFilterOptions() {
        return filterOptions;
    }
}
