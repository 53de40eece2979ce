package abbi.io.abbisdk;

import android.text.TextUtils;

/**
 * The options an element is searched with.
 */
public class ElementFilter {
    private final FilterOptions options = new FilterOptions();

    public FilterOptions getOptions() {
        return options;
    }

    /**
     * The options a search runs with: the current screen's preset combined with the spec's own.
     */
    public static class FilterResult {
        private boolean skipIdSearch;
        private boolean accessibilityIdOnly;
        private boolean skipDescription;
        private boolean ignoreClass;
        private String contentPattern;

        /**
         * A flag is on when either the preset or the options set it; the options' content pattern
         * wins over the preset's. Either may be null.
         */
        public static FilterResult resolve(FilterOptions preset, FilterOptions options) {
            FilterResult result = new FilterResult();
            for (FilterOptions o : new FilterOptions[] {preset, options}) {
                if (o != null) {
                    result.skipIdSearch |= o.isSkipIdSearch();
                    result.accessibilityIdOnly |= o.isAccessibilityIdOnly();
                    result.skipDescription |= o.isSkipDescription();
                    result.ignoreClass |= o.isIgnoreClass();
                    if (!TextUtils.isEmpty(o.getContentPattern())) {
                        result.contentPattern = o.getContentPattern();
                    }
                }
            }
            return result;
        }

        public boolean isSkipIdSearch() {
            return skipIdSearch;
        }

        public boolean isAccessibilityIdOnly() {
            return accessibilityIdOnly;
        }

        public boolean isSkipDescription() {
            return skipDescription;
        }

        public boolean isIgnoreClass() {
            return ignoreClass;
        }

        public String getContentPattern() {
            return contentPattern;
        }
    }
}
