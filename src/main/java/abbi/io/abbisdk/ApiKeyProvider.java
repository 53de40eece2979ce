package abbi.io.abbisdk;

/**
 * Holds the API key the SDK was set up with.
 */
public class ApiKeyProvider {
    private static String apiKey;

    public static String getApiKey() {
        return apiKey;
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }
}
