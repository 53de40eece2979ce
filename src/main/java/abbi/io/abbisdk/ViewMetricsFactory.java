/*
 * Lets code outside the package build a ViewMetrics, whose constructor is package-private.
 */
package abbi.io.abbisdk;

import android.view.View;

public final class ViewMetricsFactory {
    private ViewMetricsFactory() {}

    public static ViewMetrics create(View view) {
        return new ViewMetrics(view);
    }
}
