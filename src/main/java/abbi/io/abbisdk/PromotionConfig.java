/*
 * Holds a promotion's slides and pager settings, fixed at construction, plus the one mutable
 * value: the current slide, which the pager reads and updates. currentSlide starts at 0 and is not
 * seeded from startIndex.
 */
package abbi.io.abbisdk;

import java.util.List;

/**
 * A promotion's slides and how its pager shows them; the pager keeps the current slide here.
 */
public class PromotionConfig {
    /**
     * The list is stored as given, so later changes the caller makes to it show through getSlides.
     */
    private final List<?> slides;
    private final boolean swipeEnabled;
    private final boolean indicatorEnabled;
    /**
     * Boxed so that null can mean no indicator colour was given.
     */
    private final Integer indicatorColor;
    private final int startIndex;
    private int currentSlide;

    public PromotionConfig(List<?> slides, boolean swipeEnabled, boolean indicatorEnabled, Integer indicatorColor, int startIndex) {
        this.slides = slides;
        this.swipeEnabled = swipeEnabled;
        this.indicatorEnabled = indicatorEnabled;
        this.indicatorColor = indicatorColor;
        this.startIndex = startIndex;
    }

    public List<?> getSlides() {
        return slides;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public boolean isIndicatorEnabled() {
        return indicatorEnabled;
    }

    public Integer getIndicatorColor() {
        return indicatorColor;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getCurrentSlide() {
        return currentSlide;
    }

    public void setCurrentSlide(int currentSlide) {
        this.currentSlide = currentSlide;
    }
}
