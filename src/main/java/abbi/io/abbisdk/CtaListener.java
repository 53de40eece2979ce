/*
 * Notified as slides are entered and left, with their positions and a view count.
 */
package abbi.io.abbisdk;

public interface CtaListener {
    void onSlideEntered(int current, int last, int viewCount);

    void onSlideExited(int current, int last, int viewCount);
}
