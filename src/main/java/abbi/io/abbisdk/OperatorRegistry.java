/*
 * Builds a fresh map from token to binary operator on each call, giving the evaluator each
 * operator's precedence and apply. Arithmetic, ordering and logical operators go through add,
 * which turns both operand strings into ints with valueOf. == and != compare the strings through
 * isEqual instead. Precedence runs from || (1) up to * and / (6).
 */
package abbi.io.abbisdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The binary operators of the expression language, all left-associative. Comparisons and logic
 * give 1 or 0.
 */
public class OperatorRegistry {

    public static abstract class Operator {
        private final int precedence;

        Operator(int precedence) {
            this.precedence = precedence;
        }

        public int getPrecedence() {
            return precedence;
        }

        public boolean isLeftAssociative() {
            return true;
        }

        public abstract Integer apply(String left, String right);
    }

    private interface IntOperation {
        int apply(int left, int right);
    }

    public static Map<String, Operator> getOperators() {
        Map<String, Operator> operators = new HashMap<>();
        // Both operands arrive already evaluated, so || and && don't short-circuit. Only values
        // above 0 count as true, so -1 || 0 gives 0.
        add(operators, "||", 1, (l, r) -> l > 0 || r > 0 ? 1 : 0);
        add(operators, "&&", 2, (l, r) -> l > 0 && r > 0 ? 1 : 0);
        operators.put("==", new Operator(3) {
            @Override
            public Integer apply(String left, String right) {
                return isEqual(left, right) ? 1 : 0;
            }
        });
        operators.put("!=", new Operator(3) {
            @Override
            public Integer apply(String left, String right) {
                return isEqual(left, right) ? 0 : 1;
            }
        });
        add(operators, "<", 4, (l, r) -> l < r ? 1 : 0);
        add(operators, "<=", 4, (l, r) -> l <= r ? 1 : 0);
        add(operators, ">", 4, (l, r) -> l > r ? 1 : 0);
        add(operators, ">=", 4, (l, r) -> l >= r ? 1 : 0);
        add(operators, "+", 5, (l, r) -> l + r);
        add(operators, "-", 5, (l, r) -> l - r);
        add(operators, "*", 6, (l, r) -> l * r);
        // Integer division truncates, so 7 / 2 gives 3, and a zero right operand throws
        // ArithmeticException.
        add(operators, "/", 6, (l, r) -> l / r);
        return operators;
    }

    private static void add(Map<String, Operator> operators, String token, int precedence, final IntOperation operation) {
        operators.put(token, new Operator(precedence) {
            @Override
            public Integer apply(String left, String right) {
                return operation.apply(valueOf(left), valueOf(right));
            }
        });
    }

    // Numbers compare as numbers, anything else as text.
    private static boolean isEqual(String left, String right) {
        // When only one side is a number, both sides are compared as text.
        return isNumber(left) && isNumber(right) ? valueOf(left) == valueOf(right) : left.equals(right);
    }

    private static boolean isNumber(String operand) {
        return new ExpressionEvaluator().isNumber(operand);
    }

    // As a leaf node evaluates: a number that is no int gives 0, a non-number its hash code.
    private static int valueOf(String operand) {
        if (!isNumber(operand)) {
            // A text operand becomes its hash code, so "b" > "a" compares 98 with 97.
            return operand.hashCode();
        }
        try {
            return Integer.parseInt(operand);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
