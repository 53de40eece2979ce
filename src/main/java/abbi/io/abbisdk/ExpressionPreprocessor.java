package abbi.io.abbisdk;

/**
 * Rewrites an expression before it is tokenized.
 */
public class ExpressionPreprocessor {

    // substituteAppValues writes lower-case "true"; the constants are upper case.
    public static String preprocess(String expression) {
        return expression.replaceAll("\\btrue\\b", "TRUE").replaceAll("\\bfalse\\b", "FALSE");
    }
}
