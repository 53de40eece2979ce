package abbi.io.abbisdk;

/**
 * The state of the screen on display.
 */
public class ScreenState {
    private final ScreenInfo screenInfo;

    public ScreenState(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
    }

    public ScreenInfo getScreenInfo() {
        return screenInfo;
    }
}
