/*
 * Checks the expression language through ExpressionFacade: comparisons, arithmetic, boolean
 * operators with literals of either case, precedence, and ParseException on malformed input.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorTest {
    private static boolean eval(String expression) {
        return ExpressionFacade.evaluate(expression).getValue();
    }

    @Test
    public void evaluatesThroughFacade() {
        assertTrue(eval("2 > 1 && 'a' == 'a'"));
        assertTrue(eval("5 - 3 > 1"));
        assertFalse(eval("!(1 == 1)"));
        assertFalse(eval("true && FALSE"));
    }

    @Test
    public void operatorRules() {
        assertTrue(eval("1 + 2 * 3 == 7"));
        // This holds only if && binds tighter than ||, giving TRUE || (FALSE && FALSE).
        assertTrue(eval("TRUE || FALSE && FALSE"));
        assertTrue(eval("5 - 3 == 2"));
        // A leading zero still parses as a number, so 01 equals 1.
        assertTrue(eval("'a' != 'b' && 01 == 1"));
        // The negated comparison gives a boolean that compares equal to the number 1.
        assertTrue(eval("!(1 == 2) == 1"));
    }

    @Test
    public void parseErrorsThrow() {
        for (String expression : new String[]{"1 +", "1 ? 2", "(1 == 1", "NOT(1, 2)"}) {
            try {
                eval(expression);
                fail(expression);
            } catch (ExpressionEvaluator.ParseException expected) {
            }
        }
    }
}
