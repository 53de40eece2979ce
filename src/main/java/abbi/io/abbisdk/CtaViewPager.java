/*
 * A ViewPager that shows a promotion's slides, counts how often each slide is entered, and reports
 * entering and leaving slides to a CtaListener. Pages change in two ways. The user can swipe,
 * which is seen in onPageScrolled once a page settles at offset 0. A navigate-button event can
 * arrive over EventBus, and that steps one page forward or back on the main thread. Both paths
 * report the exit first, then move lastIndex and currentIndex and bump that slide's count.
 * notifySelection then writes the slide back to the config and reports the entry. On attach the
 * pager jumps to startIndex, mirrors itself for "rtl", and adds a dot-indicator TabLayout to its
 * RelativeLayout parent.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class CtaViewPager extends ViewPager implements CtaProvider, EventBus.EventListener, ViewPager.OnPageChangeListener {
    public Integer currentIndex;
    public Integer indicatorColor;
    public Integer lastIndex = -1;
    public Boolean tabsEnabled;
    public Boolean touchEnabled;
    public ArrayList<Integer> viewCounts;
    public CtaListener ctaListener;
    public String layoutDirection;
    public TabLayout tabLayout;
    public WeakReference<PromotionConfig> configRef;
    public int startIndex;

    public CtaViewPager(Context context, String layoutDirection, PromotionConfig config, CtaListener ctaListener) {
        super(context);

        // The config is held weakly, so notifySelection stops writing the current slide back once
        // the config has been collected.
        configRef = new WeakReference<>(config);
        this.layoutDirection = layoutDirection;

        touchEnabled = config.isSwipeEnabled();

        int pagesCount = 0;
        if (config.getSlides() != null) {
            pagesCount = config.getSlides().size();
        }
        // There is one counter per slide, each starting at 0. With a null slide list the list
        // stays empty.
        viewCounts = new ArrayList<>();
        for (int i = 0; i < pagesCount; i++) {
            viewCounts.add(i, 0);
        }
        currentIndex = 0;

        // Only this event name is handled in onEvent, so other events from the bus are ignored.
        EventBus.getInstance().register(this, "walkme.sdk.NAVIGATE_BUTTON_PRESSED");

        // Slide 0 counts as entered once at construction. With no slides the list is left empty
        // and no entry is recorded.
        if (!viewCounts.isEmpty()) {
            viewCounts.set(currentIndex, 1);
        }

        tabsEnabled = config.isIndicatorEnabled();
        indicatorColor = config.getIndicatorColor();

        startIndex = config.getStartIndex();

        // With a null listener ctaListener stays null, and every enter or exit report is skipped.
        if (ctaListener != null) {
            setCtaListener(ctaListener);
        }

        // This reports the initial entry with lastIndex still -1; with three slides the listener
        // gets onSlideEntered(0, -1, 1).
        notifySelection();
    }

    // Styles each child of the tab strip, taken as child 0 of the TabLayout, as an 8dp oval dot
    // with 4dp margins. The dot at position is opaque and the others are at 40% alpha. Both
    // drawables get the same tint, so only alpha tells the active dot apart. Any exception, such
    // as a failed cast, is only logged.
    private void setTabLayoutIndicator(int position) {
        try {
            if ((tabsEnabled) && (tabLayout != null)) {

                ShapeDrawable activeDrawable = new ShapeDrawable(new OvalShape());
                ShapeDrawable inactiveDrawable = new ShapeDrawable(new OvalShape());

                if (indicatorColor != null) {
                    activeDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                    inactiveDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                }

                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                int tabsCount = vg.getChildCount();

                for (int j = 0; j < tabsCount; j++) {
                    View vgTab = vg.getChildAt(j);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dpToPx(8), Utils.dpToPx(8));
                    lp.setMargins(Utils.dpToPx(4), Utils.dpToPx(4), Utils.dpToPx(4), Utils.dpToPx(4));

                    vgTab.setLayoutParams(lp);

                    if (position == j) {
                        vgTab.setAlpha(1);
                        vgTab.setBackground(activeDrawable);
                    } else {
                        vgTab.setAlpha(0.4f);
                        vgTab.setBackground(inactiveDrawable);
                    }
                }
            }

        } catch (Exception e) {
            Logger.error("Cant draw tab layout indicators");
        }

    }

    // Reports leaving currentIndex with its view count, so it must run before currentIndex and
    // lastIndex move. With no slides the get throws, and both callers catch and log that.
    public final void notifyCtaPressed() {
        if (ctaListener != null) {
            ctaListener.onSlideExited(currentIndex, lastIndex, viewCounts.get(currentIndex));
        }
    }

    // Changes only alpha; the dot shapes and sizes set by setTabLayoutIndicator are kept.
    public final void updateTabAlpha(int position) {
        try {
            if ((tabsEnabled) && (tabLayout != null)) {
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                int tabsCount = vg.getChildCount();

                for (int j = 0; j < tabsCount; j++) {
                    View vgTab = vg.getChildAt(j);
                    if (position == j) {
                        vgTab.setAlpha(1);
                    } else {
                        vgTab.setAlpha(0.4f);
                    }
                }
            }

        } catch (Exception e) {
            Logger.error("Cant update tab layout indicators");
        }

    }

    @Override
    public void onEvent(final String event, final Bundle bundle) {
        try {
            if (event.equals("walkme.sdk.NAVIGATE_BUTTON_PRESSED")) {
                notifyCtaPressed();

                // The exit report and lastIndex are updated at once on the calling thread. The
                // page change is posted to the main looper because setCurrentItem and the tab
                // views must be touched there.
                lastIndex = currentIndex;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A "Slide" value of "Previous" steps back and any other value steps
                            // forward. A missing value throws a NullPointerException, which the
                            // inner catch logs.
                            boolean next = !bundle.getString("Slide").equals("Previous");
                            if (next) {
                                setCurrentItem(getCurrentItem() + 1);
                            } else {
                                setCurrentItem(getCurrentItem() - 1);
                            }

                            // currentIndex is read back from the pager rather than computed, so it
                            // matches the page actually shown. When the scroll later settles,
                            // onPageScrolled then sees position equal to currentIndex and does not
                            // report the move again.
                            currentIndex = getCurrentItem();
                            updateTabAlpha(currentIndex);

                            viewCounts.set(currentIndex, viewCounts.get(currentIndex) + 1);
                            notifySelection();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    // The config's current slide is updated before the listener is told, so a listener reading the
    // config sees the new slide.
    public final void notifySelection() {
        if (configRef.get() != null) {
            configRef.get().setCurrentSlide(currentIndex);
        }

        // With no slides there is no slide to enter.
        if (ctaListener != null && !viewCounts.isEmpty()) {
            ctaListener.onSlideEntered(currentIndex, lastIndex, viewCounts.get(currentIndex));
        }
    }

    @Override
    public String getCta() {
        return "";
    }

    @Override
    public long getCtaId() {
        return 0;
    }

    public String getPromotionId() {
        return "";
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs on every attach, so a pager that is re-attached returns to startIndex.
        setCurrentItem(startIndex);

        // A 180° Y rotation mirrors the pager so pages run right to left. The dot strip is
        // mirrored the same way further down.
        if ((layoutDirection != null) && (layoutDirection.equals("rtl"))) {
            setRotationY(180);
        }

        try {
            if (tabsEnabled) {
                // If the parent is not a RelativeLayout the cast throws, the Throwable is logged,
                // and no dots are shown.
                RelativeLayout parentLayout = (RelativeLayout) getParent();

                TabLayout tabLayout = new TabLayout(getContext());
                tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
                tabLayout.setSelectedTabIndicatorHeight(0);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.dpToPx(18));

                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

                // A strip from an earlier attach is replaced, not doubled.
                if (this.tabLayout != null) {
                    parentLayout.removeView(this.tabLayout);
                }
                parentLayout.addView(tabLayout, lp);

                // The second argument, true, makes the tabs follow later adapter changes, so there
                // is one dot per page.
                tabLayout.setupWithViewPager(this, true);

                if ((layoutDirection != null) && (layoutDirection.equals("rtl"))) {
                    tabLayout.setRotationY(180);
                }

                // This stores the strip and marks dot 0 active, whatever startIndex is.
                setTabLayout(tabLayout);
            }
        } catch (Throwable e) {
            Logger.error(e.getMessage());
        }
    }

    // When swiping is disabled, both touch methods return false. The pager then neither intercepts
    // nor consumes touches, and pages change only through setCurrentItem.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager throws an IllegalStateException if an override of onPageScrolled does not call
        // super, so this call must stay.
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        try {

            // During a swipe from slide 0 to slide 1, the callbacks report position 0 with a
            // rising offset and return here or fail the offset check. The final callback (1, 0.0)
            // passes both checks: the old slide's exit is reported, lastIndex becomes 0,
            // currentIndex becomes 1, and viewCounts[1] goes up by one.
            if (position == currentIndex) return;

            if (positionOffset == 0) {
                updateTabAlpha(position);

                notifyCtaPressed();

                lastIndex = currentIndex;
                currentIndex = position;

                viewCounts.set(currentIndex, viewCounts.get(currentIndex) + 1);
                notifySelection();
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchEnabled) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    public void setCtaListener(CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    // A new strip is restyled right away with dot 0 active; later moves only change alpha through
    // updateTabAlpha.
    public void setTabLayout(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
        setTabLayoutIndicator(0);
    }
}
