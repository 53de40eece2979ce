package abbi.io.abbisdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Where PromotionEvaluator keeps each promotion's context.
 */
public interface ContextSource {
    JSONObject getContext(String promoId);

    void setContext(String promoId, JSONObject context);

    /** The default source: contexts kept in memory by promotion id. */
    class InMemory implements ContextSource {
        private final Map<String, JSONObject> contexts = new ConcurrentHashMap<>();

        @Override
        public JSONObject getContext(String promoId) {
            return contexts.get(promoId);
        }

        @Override
        public void setContext(String promoId, JSONObject context) {
            contexts.put(promoId, context);
        }
    }
}
