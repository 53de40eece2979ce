/*
 * Checks ViewSnapshotter against real drawn pixels, since native graphics mode is on. It finds and
 * captures a Flutter view in an activity's tree, clears the draw listener left by forceRedraw, and
 * judges whether a bitmap shows anything by sampling a few points. The main looper is idled so
 * layout and posted work finish before the asserts.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.LinearLayout;
import io.flutter.embedding.android.FlutterView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewSnapshotterTest {

    @Test
    public void capturesFlutterViewOrNull() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(a);
        FlutterView flutter = new FlutterView(a);
        flutter.setBackgroundColor(Color.BLUE);
        root.addView(flutter, new LinearLayout.LayoutParams(100, 80));
        root.addView(new WebView(a), new LinearLayout.LayoutParams(50, 80));
        a.setContentView(root);
        // Layout must run first: the stub renderer makes a bitmap of the view's width and height,
        // and these are zero before layout.
        shadowOf(Looper.getMainLooper()).idle();

        // The WebView beside it shows that the capture picks out the Flutter view: the result has
        // its 100 by 80 size and blue fill.
        Bitmap b = new ViewSnapshotter().captureFlutterView(a.getWindow().getDecorView());
        assertEquals(100, b.getWidth());
        assertEquals(80, b.getHeight());
        assertEquals(Color.BLUE, b.getPixel(0, 0));
        assertEquals(Color.BLUE, b.getPixel(99, 79));

        root.removeView(flutter);
        assertNull(new ViewSnapshotter().captureFlutterView(a.getWindow().getDecorView()));
    }

    @Test
    public void forceRedrawListenerLeavesAfterTheDraw() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        View v = new View(a);
        a.setContentView(v);
        shadowOf(Looper.getMainLooper()).idle();
        ViewTreeObserver o = v.getViewTreeObserver();
        // This is the observer's private listener list, read by reflection; it can be null before
        // any listener is added, which counts as zero.
        List<?> before = ReflectionHelpers.getField(o, "mOnDrawListeners");
        int count = before == null ? 0 : before.size();
        // Waits out its timeout here; the listener is added once the main looper runs.
        new ViewSnapshotter().forceRedraw(v);
        shadowOf(Looper.getMainLooper()).idle();
        o.dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, ((List<?>) ReflectionHelpers.getField(o, "mOnDrawListeners")).size());
    }

    @Test
    public void hasVisiblePixelsSamplesFivePoints() {
        ViewSnapshotter s = new ViewSnapshotter();
        Bitmap b = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, Color.BLACK);
        b.setPixel(49, 40, Color.BLACK);
        // The test expects only the centre (50, 40) and the points (25, 40), (75, 40), (50, 20)
        // and (50, 60) to be sampled, so the black pixels at (0, 0) and (49, 40) are ignored.
        // Alpha 0x08 at the centre counts as invisible and 0x09 as visible.
        b.setPixel(50, 40, 0x08FFFFFF);
        assertFalse(s.hasVisiblePixels(b));
        b.setPixel(50, 40, 0x09FFFFFF);
        assertTrue(s.hasVisiblePixels(b));
        for (int[] p : new int[][]{{25, 40}, {75, 40}, {50, 20}, {50, 60}}) {
            Bitmap one = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
            one.setPixel(p[0], p[1], Color.BLACK);
            assertTrue(s.hasVisiblePixels(one));
        }
        Bitmap line = Bitmap.createBitmap(100, 1, Bitmap.Config.ARGB_8888);
        line.eraseColor(Color.BLACK);
        // A fully black bitmap one pixel high still reports nothing visible, and so does null.
        assertFalse(s.hasVisiblePixels(line));
        assertFalse(s.hasVisiblePixels(null));
    }
}
