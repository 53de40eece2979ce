/*
 * Tests the PromotionEvaluator singleton: a filter expression stored for a promotion id through
 * updateContext is evaluated on request. Unknown ids, parse errors, empty expressions and missing
 * filters each give a fixed answer. Step expressions are rewritten only while SdkConfig enables
 * it.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionEvaluatorTest {
    private final PromotionEvaluator evaluator = PromotionEvaluator.getInstance();

    /**
     * Stores the context {"filter":{"expression": expression}} under the id, then evaluates that
     * promotion's filter.
     */
    private boolean filter(String promoId, String expression) throws JSONException {
        evaluator.updateContext(promoId, new JSONObject().put("filter", new JSONObject().put("expression", expression)));
        return evaluator.evalPromotionFilter(promoId);
    }

    @Test
    public void evaluatesStoredFilter() throws Exception {
        assertTrue(filter("p1", "2 > 1 && 'a' == 'a'"));
        assertEquals("2 > 1 && 'a' == 'a'", evaluator.getFilterExpression("p1"));
        assertFalse(filter("p2", "1 > 2"));
    }

    @Test
    public void filterErrorPaths() throws Exception {
        // An unknown id gives false and a parse error gives false, while an empty expression and a
        // context with no filter both give true.
        assertFalse(evaluator.evalPromotionFilter("unknown"));
        assertFalse(filter("p3", "1 ? 2"));
        assertTrue(filter("p4", ""));
        evaluator.updateContext("p5", new JSONObject());
        assertTrue(evaluator.evalPromotionFilter("p5"));
    }

    @Test
    public void stepExpressionFollowsFlag() {
        String step = "APP(a) == 'b' && APP_PUBLIC(c) != 'd' && GOAL_COUNT(g) > 2 && 1 == 3";
        SdkConfig config = SdkConfig.getInstance();
        config.setStepExpressionParsingEnabled(false);
        assertEquals(step, evaluator.parseStepExpression(step));
        config.setStepExpressionParsingEnabled(true);
        // With parsing on, the APP, APP_PUBLIC and GOAL_COUNT comparisons each become true, while
        // the plain 1 == 3 is left as it was.
        assertEquals("true && true && true && 1 == 3", evaluator.parseStepExpression(step));
        // Turned off again because the config is a shared singleton that the other tests also
        // read.
        config.setStepExpressionParsingEnabled(false);
    }
}
