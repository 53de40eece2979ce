package abbi.io.abbisdk;

/**
 * The SDK's switches, set when the SDK is set up; all off by default.
 */
public class SdkConfig {
    private static final SdkConfig instance = new SdkConfig();

    private boolean stepExpressionParsingEnabled;
    private boolean overlayAllowed;

    public static SdkConfig getInstance() {
        return instance;
    }

    public boolean isStepExpressionParsingEnabled() {
        return stepExpressionParsingEnabled;
    }

    public void setStepExpressionParsingEnabled(boolean enabled) {
        stepExpressionParsingEnabled = enabled;
    }

    public boolean isOverlayAllowed() {
        return overlayAllowed;
    }

    public void setOverlayAllowed(boolean allowed) {
        overlayAllowed = allowed;
    }
}
