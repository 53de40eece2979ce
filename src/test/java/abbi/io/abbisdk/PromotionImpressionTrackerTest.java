/*
 * Tests the capping state of the PromotionImpressionTracker singleton. Impressions are counted per
 * promotion and a last-impression time is stamped. Clearing the counts keeps that time, and
 * stopping sampling sets it to zero.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;

import abbi.io.abbisdk.model.PromotionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionImpressionTrackerTest {
    private final PromotionImpressionTracker tracker = PromotionImpressionTracker.getInstance();

    @Test
    public void countsImpressions() {
        // Reset first because the singleton keeps its state from earlier tests.
        tracker.resetState();
        tracker.updateLastImpression("a", PromotionType.STATIC);
        tracker.recordImpression("a", null);
        tracker.recordImpression("b", null);
        PromotionImpressionTracker.CappingState state = tracker.getState();
        assertTrue(state.lastImpressionTimestamp > 0);
        assertEquals(1, state.getCap());
        // After one updateLastImpression and one recordImpression, "a" counts 2; "b" counts 1, and
        // the cap reads 1.
        assertEquals(2, (int) state.getPromotionImpressions().get("a"));
        assertEquals(1, (int) state.getPromotionImpressions().get("b"));
        // Clearing zeroes the cap and empties the counts but keeps the timestamp.
        tracker.clearCounts();
        assertEquals(0, state.getCap());
        assertTrue(state.getPromotionImpressions().isEmpty());
        assertTrue(state.lastImpressionTimestamp > 0);
    }

    @Test
    public void stopSamplingZeroesTimestamp() {
        tracker.updateLastImpression("a", PromotionType.STATIC);
        tracker.startSampling();
        tracker.stopSampling();
        assertEquals(0, tracker.getState().lastImpressionTimestamp);
    }
}
