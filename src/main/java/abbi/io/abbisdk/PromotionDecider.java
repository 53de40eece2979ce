package abbi.io.abbisdk;

/**
 * Decides when promotions are shown; sampling runs between start() and stop().
 */
public class PromotionDecider {
    private static final PromotionDecider instance = new PromotionDecider();

    private boolean sampling;

    public static PromotionDecider getInstance() {
        return instance;
    }

    public void start() {
        sampling = true;
    }

    public void stop() {
        sampling = false;
    }
}
