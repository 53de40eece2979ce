package abbi.io.abbisdk;

/**
 * Entry point for evaluating an expression.
 */
public class ExpressionFacade {

    public static ExpressionEvaluator.EvalResult evaluate(String expression) {
        return new ExpressionEvaluator().evaluate(expression);
    }
}
