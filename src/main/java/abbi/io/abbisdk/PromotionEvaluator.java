/*
 * Holds one shared evaluator that keeps per-promotion JSON context in a swappable ContextSource
 * and decides whether a promotion's filter passes. evalPromotionFilter reads the context for a
 * promo id, takes filter.expression and passes it to ExpressionFacade.evaluate. If the result
 * reports a change, it writes the rewritten expression back through updateContext.
 * parseStepExpression separately rewrites step expressions with substituteAppValues when SdkConfig
 * enables it.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Evaluates promotion filter expressions.
 */
public class PromotionEvaluator {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before
     * construction is visible to other threads.
     */
    public static volatile PromotionEvaluator instance;

    public static final Object lock = new Object();
    public ContextSource contextSource = new ContextSource.InMemory();

    public static PromotionEvaluator getInstance() {
        // Reading the field once into a local keeps the common already-built path to a single
        // volatile read.
        PromotionEvaluator localInstance = instance;
        if (localInstance == null) {
            synchronized (lock) {
                // Re-checked under the lock so two threads that both saw null on the first check
                // still create only one instance.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PromotionEvaluator();
                }
            }
        }
        return localInstance;
    }

    // Every APP_PUBLIC, APP and GOAL_COUNT comparison is replaced with "true"
    public static String substituteAppValues(String str) {
        String out = str;
        try {
            if (str.contains("APP_PUBLIC")) {
                String appPublicPattern = "APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'";
                Pattern pattern = Pattern.compile(appPublicPattern);
                Matcher matcher = pattern.matcher(str);

                // The matcher scans the untouched input, and each match triggers one replaceFirst
                // on out, so the number of rewrites equals the matches in str; "APP_PUBLIC(x) ==
                // 'a' && y" becomes "true && y".
                while (matcher.find()) {
                    out = out.replaceFirst(appPublicPattern, "true");
                }

            }
            // The "APP\(" pattern needs a parenthesis right after APP, so APP_PUBLIC calls are not
            // matched again here.
            if (str.contains("APP")) {
                String appPattern = "APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'";
                Pattern pattern = Pattern.compile(appPattern);
                Matcher matcher = pattern.matcher(str);
                while (matcher.find()) {
                    out = out.replaceFirst(appPattern, "true");
                }
            }
            if (out.contains("GOAL_COUNT")) {
                String goalCountPattern = "GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+(.*?[0-9]+)";
                Pattern pattern = Pattern.compile(goalCountPattern);
                // Unlike the blocks above, this one scans out, which already holds the APP
                // replacements.
                Matcher matcher = pattern.matcher(out.trim());
                while (matcher.find()) {
                    out = out.replaceFirst(goalCountPattern, "true");
                }
            }

        } catch (Exception ex) {
            Logger.error(Logger.Category.SEGMENTATION, ex.getMessage());
        }
        return out;
    }

    public void setContextSource(ContextSource contextSource) {
        this.contextSource = contextSource;
    }

    public final void updateContext(String promoId, JSONObject context) {

        try {
            if (this.contextSource != null) {
                this.contextSource.setContext(promoId, context);
            }
        } catch (Exception e) {
            Logger.error(Logger.Category.SEGMENTATION, "setPromotionContextJsonObject() failed " + e.getMessage());
        }
    }

    public boolean evalPromotionFilter(String promoId) {
        try {
            Logger.debug(Logger.Category.SEGMENTATION, "Eval promotion expression: " + promoId);

            JSONObject context = this.getContextJson(promoId);

            if (context != null) {
                JSONObject filter = context.optJSONObject("filter");
                // The null fallback makes a missing key give null, which TextUtils.isEmpty treats
                // as empty, so a filter-less promotion passes.
                String expression = filter == null ? null : filter.optString("expression", null);

                if (TextUtils.isEmpty(expression))
                    return true;

                ExpressionEvaluator.EvalResult evalResult = ExpressionFacade.evaluate(expression);

                try {
                    // Only a changed result is written back, and failures here are logged without
                    // altering the returned value.
                    if (evalResult.isChanged()) {
                        filter.put("expression", evalResult.getExpression());
                        context.put("filter", filter);
                        this.updateContext(promoId, context);
                    }
                } catch (Exception e) {
                    Logger.error("failed to update the expression " + e.getMessage());
                }

                return evalResult.getValue();
            } else {
                // This branch runs only when the context source returns null, since getContextJson
                // otherwise falls back to an empty object.
                Logger.error(Logger.Category.SEGMENTATION, "failed to eval promotion: promoId is empty");
                return false;
            }
        } catch (Exception e) {
            // Any evaluation failure, including a ParseException from the expression, makes the
            // filter fail rather than pass.
            Logger.error(Logger.Category.SEGMENTATION, "evalPromotionFilter() error: %s", new Object[]{e.getMessage()});
            return false;
        }
    }

    public String getFilterExpression(String promoId) {

        JSONObject context = this.getContextJson(promoId);

        if (context != null) {
            JSONObject filter = context.optJSONObject("filter");
            if (filter != null)
                return filter.optString("expression");
        }

        return "";
    }

    public final JSONObject getContextJson(String promoId) {
        try {
            // A null source or a failing lookup yields an empty object, whose missing filter makes
            // evalPromotionFilter return true.
            return this.contextSource == null ? new JSONObject() : this.contextSource.getContext(promoId);
        } catch (Exception e) {
            Logger.error(Logger.Category.SEGMENTATION, "getPromotionContextJsonObject() error: %s", e.getMessage());
            return new JSONObject();
        }
    }

    public String parseStepExpression(String expression) {
        try {
            Logger.debug(Logger.Category.SEGMENTATION, "Eval promotion expression");
            SdkConfig config = SdkConfig.getInstance();
            // If reading the config fails, the expression is returned unchanged.
            expression = config.isStepExpressionParsingEnabled() ? substituteAppValues(expression) : expression;
        } catch (Exception e) {
            Logger.error(Logger.Category.SEGMENTATION, "parsedStepExpression() error: %s", e.getMessage());
        }

        return expression;
    }
}
