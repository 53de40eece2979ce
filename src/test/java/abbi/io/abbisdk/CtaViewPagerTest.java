/*
 * Robolectric tests of CtaViewPager built on a three-slide PromotionConfig. show puts the pager in
 * a full-size RelativeLayout of a fresh activity, gives it a three-page adapter and idles the main
 * looper. The tests then drive it with navigate-button events posted on EventBus and with touch
 * swipes. They read back the listener's slide entry and exit log, the slide kept in the config,
 * the dot indicator the pager adds beside itself, and the mirroring applied for right-to-left.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CtaViewPagerTest {
    private final List<String> log = new ArrayList<>();
    /**
     * Logs each callback as "in" or "out" followed by its three values, so a whole sequence can be
     * compared in one assert.
     */
    private final CtaListener listener = new CtaListener() {
        public void onSlideEntered(int c, int l, int n) { log.add("in" + c + "," + l + "," + n); }
        public void onSlideExited(int c, int l, int n) { log.add("out" + c + "," + l + "," + n); }
    };

    private static PromotionConfig config(boolean swipe, boolean dots) {
        // Three slides; the two flags turn swiping and the dot indicator on or off, and red is the
        // colour the indicator test reads back from a dot.
        return new PromotionConfig(Arrays.asList("a", "b", "c"), swipe, dots, Color.RED, 0);
    }

    /**
     * Builds and shows a pager, returning it after layout so that its first slide has already been
     * reported to the listener.
     */
    private static CtaViewPager show(String dir, PromotionConfig config, CtaListener l) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(a);
        CtaViewPager p = new CtaViewPager(a, dir, config, l);
        p.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            public boolean isViewFromObject(View v, Object o) { return v == o; }
            // Each page is a plain view added to the container and returned as its own key, which
            // is what the identity check in isViewFromObject relies on.
            public Object instantiateItem(ViewGroup c, int i) { View v = new View(c.getContext()); c.addView(v); return v; }
            public void destroyItem(ViewGroup c, int i, Object o) { c.removeView((View) o); }
        });
        root.addView(p, new RelativeLayout.LayoutParams(-1, -1));
        a.setContentView(root);
        // Runs the work posted to the main looper, so that layout completes and the first slide
        // entry is logged before the caller asserts.
        idle();
        return p;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts the navigate-button event with "Next" or "Previous" under the Slide key, then idles so
     * the page change and its callbacks finish.
     */
    private static void navigate(String slide) {
        Bundle b = new Bundle();
        b.putString("Slide", slide);
        EventBus.getInstance().post("walkme.sdk.NAVIGATE_BUTTON_PRESSED", b);
        idle();
    }

    @Test
    public void navigateEventsPageAndReportSlides() {
        PromotionConfig config = config(true, false);
        CtaViewPager p = show("ltr", config, listener);
        // Showing enters slide 0 with -1 in the middle value, as there was no slide before it, and
        // 1 as the last value.
        assertEquals(Arrays.asList("in0,-1,1"), log);
        navigate("Next");
        assertEquals(1, p.getCurrentItem());
        assertEquals(1, config.getCurrentSlide());
        // Leaving a slide repeats the values it was entered with; slide 1 is then entered with 0,
        // the slide it came from.
        assertEquals(Arrays.asList("in0,-1,1", "out0,-1,1", "in1,0,1"), log);
        navigate("Previous");
        assertEquals(0, p.getCurrentItem());
        assertEquals(0, config.getCurrentSlide());
        // Coming back to slide 0 gives 2 as the last value, one more than at its first entry,
        // while slide 1 is exited with the values it was entered with.
        assertEquals(Arrays.asList("out1,0,1", "in0,1,2"), log.subList(3, 5));
    }

    @Test
    public void indicatorAddsColouredDotsAndRtlMirrors() {
        CtaViewPager p = show("rtl", config(true, true), null);
        RelativeLayout root = (RelativeLayout) p.getParent();
        assertEquals(2, root.getChildCount());
        TabLayout tabs = (TabLayout) root.getChildAt(1);
        assertEquals(3, tabs.getTabCount());
        assertEquals(180f, p.getRotationY(), 0);
        assertEquals(180f, tabs.getRotationY(), 0);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        View dot0 = strip.getChildAt(0);
        assertEquals(Utils.dpToPx(8), dot0.getLayoutParams().width);
        // Draws the dot's background into an 8x8 bitmap and reads the centre pixel, which checks
        // the fill colour taken from the config.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        dot0.getBackground().setBounds(0, 0, 8, 8);
        dot0.getBackground().draw(new Canvas(b));
        assertEquals(Color.RED, b.getPixel(4, 4));
        assertEquals(1f, dot0.getAlpha(), 0);
        // The selected first dot is fully opaque and an unselected one is drawn at 0.4 alpha.
        assertEquals(0.4f, strip.getChildAt(2).getAlpha(), 0.001);

        // Left-to-right without dots adds no indicator and leaves the pager unrotated.
        p = show("ltr", config(true, false), null);
        assertEquals(1, ((ViewGroup) p.getParent()).getChildCount());
        assertEquals(0f, p.getRotationY(), 0);
    }

    @Test
    public void pagerWithoutSlidesBuildsAndEntersNoSlide() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty slide list still builds the pager, and the listener is never called.
        new CtaViewPager(a, "ltr", new PromotionConfig(new ArrayList<>(), true, false, Color.RED, 0), listener);
        assertTrue(log.isEmpty());
    }

    @Test
    public void swipeMovesOnlyWhenEnabled() {
        assertEquals(1, swipe(show("ltr", config(true, false), null)));
        assertEquals(0, swipe(show("ltr", config(false, false), null)));
    }

    /**
     * Drags from 5 pixels inside the right edge leftward in ten moves, each w/11 further and 10 ms
     * apart, then lifts at x = 5. It idles so the settle scroll ends, and returns the page
     * reached: 1 when swiping moved the pager, 0 when it did not.
     */
    private static int swipe(CtaViewPager p) {
        long t = SystemClock.uptimeMillis();
        float y = p.getHeight() / 2f;
        int w = p.getWidth();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w - 5 - i * w / 11f, y, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 5, y, 0));
        idle();
        return p.getCurrentItem();
    }
}
