/*
 * A process-wide singleton that keeps impression capping state. The state holds a cap counter of
 * static-promotion impressions, the time of the last impression, and a count per promotion id.
 * updateLastImpression stamps the time and then records. clearCounts zeroes the counters but keeps
 * the timestamp, and resetState swaps in a fresh state object. stopSampling stops PromotionDecider
 * and zeroes the timestamp.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionType;

import java.util.HashMap;
import java.util.Map;

public class PromotionImpressionTracker {
    public static final PromotionImpressionTracker instance = new PromotionImpressionTracker();

    public CappingState state = new CappingState();

    /**
     * Returns the singleton instance of PromotionImpressionTracker.
     *
     * @return PromotionImpressionTracker instance
     */
    public static PromotionImpressionTracker getInstance() {
        return instance;
    }

    public void updateLastImpression(final String promotionId, PromotionType promotionType) {
        state.lastImpressionTimestamp = Utils.now();
        Logger.debug("updateLastImpressionTimestamp() new timestamp: %s", state.lastImpressionTimestamp);
        recordImpression(promotionId, promotionType);
    }

    public final void recordImpression(String promotionId, PromotionType promotionType) {
        // Only STATIC impressions raise cap, but every type is counted per promotion below.
        if (promotionType == PromotionType.STATIC) {
            state.cap += 1;
            Logger.debug("increaseImpressionsCounter() -- promotion : " + promotionId + " , static, increase capping. cap= %d", state.cap);
        }

        // An id not seen before starts from 0, so its first impression stores 1. A null id is
        // counted under HashMap's null key.
        int count = state.getPromotionImpressions().containsKey(promotionId) ? state.getPromotionImpressions().get(promotionId) : 0;
        count++;
        state.getPromotionImpressions().put(promotionId, count);
    }

    public void clearCounts() {
        state.cap = 0;
        state.getPromotionImpressions().clear();
    }

    public void resetState() {
        // A caller still holding the object from an earlier getState() keeps the old counts.
        state = new CappingState();
    }

    public void startSampling() {
        try {
            Logger.info("startSampling() called.");
            PromotionDecider.getInstance().start();
        } catch (Exception e) {
            Logger.info("startSampling#run() error: " + e.getMessage());
        }
    }

    public void stopSampling() {
        try {
            PromotionDecider.getInstance().stop();
            Logger.info("stopSampling() called. Stopping PromotionDecider.");

            // This runs only after stop() returns; if stop() throws, the timestamp is kept.
            state.lastImpressionTimestamp = 0;
        } catch (Exception e) {
            Logger.error("stopSampling#run() error: " + e.getMessage());
        }
    }

    public CappingState getState() {
        return state;
    }

    public static class CappingState {
        public int cap;
        public long lastImpressionTimestamp;
        public Map<String, Integer> promotionImpressions = new HashMap<>();

        public Map<String, Integer> getPromotionImpressions() {
            return promotionImpressions;
        }

        public int getCap() {
            return cap;
        }
    }
}
