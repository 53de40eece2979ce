package abbi.io.abbisdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The functions of the expression language, keyed by their upper-case names.
 */
public class FunctionRegistry {

    public static Map<String, FunctionDef> getFunctions() {
        Map<String, FunctionDef> functions = new HashMap<>();
        // The Tokenizer turns "!" into NOT: 1 when the argument is not above 0, else 0.
        functions.put("NOT", new FunctionDef() {
            @Override
            public boolean hasVariableParameters() {
                return false;
            }

            @Override
            public int getParameterCount() {
                return 1;
            }

            @Override
            public ExpressionEvaluator.Node apply(List<ExpressionEvaluator.Node> parameters) {
                // The value is the node's token, so an operator reading the token sees it.
                return new ExpressionEvaluator.Node(parameters.get(0).eval() > 0 ? "0" : "1") {
                    @Override
                    public Integer eval() {
                        return Integer.parseInt(getToken());
                    }
                };
            }

            @Override
            public boolean shouldPersistResult(boolean result) {
                return false;
            }

            @Override
            public boolean takesRawArgument() {
                return false;
            }
        });
        return functions;
    }
}
