package abbi.io.abbisdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The named constants of the expression language.
 */
public class ConstantRegistry {

    public static Map<String, Integer> getConstants() {
        Map<String, Integer> constants = new HashMap<>();
        constants.put("TRUE", 1);
        constants.put("FALSE", 0);
        return constants;
    }
}
