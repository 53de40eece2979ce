package abbi.io.abbisdk;

import java.util.List;

/**
 * A function of the expression language, called with the nodes of its arguments.
 */
public interface FunctionDef {
    boolean hasVariableParameters();

    int getParameterCount();

    ExpressionEvaluator.Node apply(List<ExpressionEvaluator.Node> parameters);

    /** Whether the evaluator writes this call's result back into the expression. */
    boolean shouldPersistResult(boolean result);

    /** Whether the call's text up to ')' is passed unparsed as its one argument. */
    boolean takesRawArgument();
}
