/*
 * Captures a bitmap of Flutter content found inside an Android view tree and paints visible
 * WebViews on top of it. captureFlutterView walks down from a root looking for a child detected as
 * Flutter. It gets that child's engine and renderer by reflection and asks the renderer for a
 * bitmap. A blank result is retried, forcing redraws while drawPending says a frame has been drawn
 * since the last good capture. A draw listener on the Flutter view sets drawPending, and that
 * listener is removed on success, on failure or when the view detaches. Each WebView is drawn in
 * software and painted onto the result at its offset from the root.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ViewSnapshotter - Handles capturing bitmap snapshots of views.
 *
 *  - Special handling for WebView content overlays
 */
public class ViewSnapshotter {

    /**
     * Holding the observed view weakly keeps this object from holding on to a detached view.
     * drawPending starts true, so the first capture may force repaints.
     */
    public WeakReference<View> observedView = new WeakReference<>(null);
    public boolean drawPending = true;
    public ViewTreeObserver.OnDrawListener drawListener = null;
    public View.OnAttachStateChangeListener detachListener = null;

    /**
     * If copy returns null the original bitmap is returned unchanged. Otherwise the caller gets a
     * new ARGB_8888 copy and the input is left as is.
     */
    public final Bitmap ensureMutableBitmap(Bitmap bitmap) { // Ensure bitmap is mutable for canvas drawing (required on API 26+ with hardware bitmaps)

        Bitmap result = bitmap;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (copy != null) {
                result = copy;
            }
        } else if (!bitmap.isMutable()) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (copy != null) {
                result = copy;
            }
        }

        return result;
    }

    public final Bitmap captureWebView(WebView webView) { // Capture a WebView's content as a bitmap

        // A WebView with zero or negative size yields null, and drawWebViewsOnto then skips it.
        int width = webView.getWidth();
        int height = webView.getHeight();

        if (width <= 0 || height <= 0) {
            return null;
        }

        int originalLayerType = webView.getLayerType();

        try {
            // A software layer lets draw() render into a plain bitmap canvas. The finally block
            // restores the original layer type on both success and failure.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Translating by minus the scroll offset puts the content currently scrolled into view
            // at the bitmap's origin.
            canvas.translate(-webView.getScrollX(), -webView.getScrollY());
            webView.draw(canvas);

            return bitmap;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        } finally {
            webView.setLayerType(originalLayerType, null);
        }

        return null;
    }

    public final Bitmap getFlutterBitmap(Object renderer) { // Extract bitmap from Flutter renderer via reflection

        try {
            // Only a public no-arg getBitmap is found. A missing method, an invoke failure or a
            // non-Bitmap result all yield null.
            Method getBitmapMethod = renderer.getClass().getMethod("getBitmap");
            Object bitmapObj = getBitmapMethod.invoke(renderer);

            if (bitmapObj instanceof Bitmap) {
                return (Bitmap) bitmapObj;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return null;
    }

    /**
     * Up to two attempts are made, and only a capture with visible pixels is accepted. drawPending
     * is cleared on success, so the next capture won't force repaints until the draw listener sees
     * a new frame. If both attempts are blank the result is null.
     */
    public final Bitmap captureFlutterBitmap(Object renderer, View flutterContentView, View rootView) {
        for (int attempt = 0; attempt < 2; attempt++) {
            Bitmap raw = tryCaptureFlutterBitmap(renderer, drawPending, flutterContentView);
            if (hasVisiblePixels(raw)) {

                Bitmap mutable = ensureMutableBitmap(raw);
                drawWebViewsOnto(rootView, mutable);

                drawPending = false;

                return mutable;
            }
        }

        return null;
    }

    /**
     * A bitmap is returned at once if it is visible, or if no draw is pending, even when it is
     * blank. Otherwise it invalidates the view and runs up to two forceRedraw rounds, each waiting
     * up to 300 ms, so the worst case blocks for about 600 ms. On the main thread each wait just
     * times out, because the posted work can only run after it returns.
     */
    public final Bitmap tryCaptureFlutterBitmap(Object renderer, boolean needsRepaint, View flutterContentView) {

        Bitmap bitmap = getFlutterBitmap(renderer);

        if (hasVisiblePixels(bitmap) || !needsRepaint) {
            return bitmap;
        }

        flutterContentView.postInvalidateOnAnimation();
        for (int i = 0; i < 2; i++) {
            forceRedraw(flutterContentView);
            bitmap = getFlutterBitmap(renderer);
            if (hasVisiblePixels(bitmap)) {
                return bitmap;
            }
        }

        return bitmap;
    }

    /**
     * Both fields are reset even when the view has already been collected, so the next
     * registration starts fresh.
     */
    public final void unregisterDrawListener() {

        View view = observedView.get();

        if (view != null && drawListener != null) {
            try {
                ViewTreeObserver observer = view.getViewTreeObserver();
                if (observer != null && observer.isAlive()) {
                    observer.removeOnDrawListener(drawListener);
                }
                view.removeOnAttachStateChangeListener(detachListener);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        drawListener = null;
        observedView = new WeakReference<>(null);
    }

    public final void registerDrawListener(View view) {

        View currentView = observedView.get();

        // If the same view is already observed, this returns so that repeated captures don't stack
        // draw listeners.
        if (drawListener != null && currentView.equals(view)) {
            return;
        }

        unregisterDrawListener();

        drawListener = () -> drawPending = true;

        ViewTreeObserver observer = view.getViewTreeObserver();
        // When the observer is not alive, observedView stays empty and the listener is not
        // attached.
        if (observer != null && observer.isAlive()) {
            observer.addOnDrawListener(drawListener);
            observedView = new WeakReference<>(view);
        }

        // On detach the draw listener is removed, and this attach listener removes itself so it
        // fires once; unregistering removes it too, so captures do not pile them up.
        detachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                unregisterDrawListener();
                v.removeOnAttachStateChangeListener(this);
            }
        };
        view.addOnAttachStateChangeListener(detachListener);
    }

    /**
     * Each WebView's offset is its screen position minus the root's. For example, root at (0, 100)
     * and a WebView at (20, 300) gives a draw at (20, 200). This assumes the bitmap's origin
     * matches the root's top-left. On an exception the WebViews already drawn stay on the bitmap.
     */
    public void drawWebViewsOnto(View rootView, Bitmap targetBitmap) { // Draw all visible WebViews under rootView onto targetBitmap

        try {
            List<WebView> webViews = new ArrayList<>();
            collectWebViews(rootView, webViews);

            if (webViews.isEmpty()) {
                return;
            }

            Canvas canvas = new Canvas(targetBitmap);

            int[] rootLoc = new int[2];
            rootView.getLocationOnScreen(rootLoc);

            for (WebView wv : webViews) {

                Bitmap wvBitmap = captureWebView(wv);

                if (wvBitmap == null) {
                    continue;
                }

                int[] wvLoc = new int[2];
                wv.getLocationOnScreen(wvLoc);

                float left = wvLoc[0] - rootLoc[0];
                float top = wvLoc[1] - rootLoc[1];

                canvas.drawBitmap(wvBitmap, left, top, null);
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public final void collectWebViews(View view, List<WebView> result) { // Recursively collect WebViews from a view tree

        if (view == null) return;

        // Only the WebView's own visibility flag is checked, so a WebView inside a hidden parent
        // is still collected.
        if (view instanceof WebView && view.getVisibility() == View.VISIBLE) {
            result.add((WebView) view);
        }

        // WebView is itself a ViewGroup, so its children are walked too.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                collectWebViews(vg.getChildAt(i), result);
            }
        }
    }

    /**
     * Returns true when the element or its direct parent is detected as Flutter; grandparents are
     * not checked. When mustBeFlutterChild is true the result is always false.
     */
    public boolean isFlutterViewOrParent(View element, boolean mustBeFlutterChild) {

        if (element == null || mustBeFlutterChild) {
            return false;
        }

        if (isFlutterView(element)) {
            return true;
        }

        ViewParent parent = element.getParent();
        if (parent instanceof View) {
            return isFlutterView((View) parent);
        }

        return false;
    }

    /**
     * Samples five pixels: the centre, the left and right quarters of the middle row, and the top
     * and bottom quarters of the middle column. For a 100×40 bitmap that gives (50,20), (25,20),
     * (75,20), (50,10) and (50,30). Bitmaps 1 px wide or high count as empty.
     */
    public final boolean hasVisiblePixels(Bitmap bitmap) {

        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width <= 1 || height <= 1) {
            return false;
        }

        try {
            int[] sampleX = new int[]{width / 2, Math.max(0, width / 4), Math.min(width - 1, width * 3 / 4), width / 2, width / 2};
            int[] sampleY = new int[]{height / 2, height / 2, height / 2, Math.max(0, height / 4), Math.min(height - 1, height * 3 / 4)};

            for (int i = 0; i < 5; i++) {
                int pixel = bitmap.getPixel(sampleX[i], sampleY[i]);
                // Alpha is the top byte of the ARGB pixel.
                int alpha = (pixel >>> 24) & 0xFF;
                if (alpha > 8) { // Treat very low alpha as empty
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
            // A read error counts as visible, so the capture is kept rather than thrown away.
            return true;
        }

        return false;
    }

    /**
     * Three checks run in order. First, the class names of the view and its superclasses are
     * matched against Flutter view names. Next, the declared methods of each class, including
     * non-public ones, are matched against known engine method names. Last, the tag's text is
     * checked for "flutter" or "Flutter".
     */
    public final boolean isFlutterView(View view) {

        Class<?> cls = view.getClass();

        while (cls != null && cls != Object.class) {
            String className = cls.getName();

            if (className.contains("FlutterView") || className.contains("FlutterSurfaceView") || className.contains("FlutterTextureView") || className.equals("io.flutter.embedding.android.FlutterView")) {
                return true;
            }

            cls = cls.getSuperclass();
        }

        try {
            Class<?> viewClass = view.getClass();
            String[] flutterMethodNames = new String[]{"attachToFlutterEngine", "detachFromFlutterEngine", "getAttachedFlutterEngine", "getRenderSurface"};

            for (Class<?> cls2 = viewClass; cls2 != null && cls2 != Object.class; cls2 = cls2.getSuperclass()) {
                Method[] methods = cls2.getDeclaredMethods();
                for (Method m : methods) {
                    String name = m.getName();
                    for (String knownName : flutterMethodNames) {
                        if (name.equals(knownName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        Object tag = view.getTag();
        if (tag != null) {
            String tagStr = tag.toString();
            if (tagStr.contains("flutter") || tagStr.contains("Flutter")) {
                return true;
            }
        }

        return false;
    }

    public Bitmap captureFlutterView(View rootView) {

        View currentView = rootView;

        try {

            // Makes at most 10 passes. Each pass scans currentView's children; when a child is a
            // ViewGroup, the scan moves into it and stops scanning its siblings. So only the chain
            // of first ViewGroup children is searched, not the whole tree.
            for (int depth = 0; depth < 10; depth++) {
                if (currentView instanceof ViewGroup) {

                    int childCount = ((ViewGroup) currentView).getChildCount();

                    for (int i = 0; i < childCount; i++) {

                        View child = ((ViewGroup) currentView).getChildAt(i);

                        if (isFlutterContent(child)) {
                            // The draw listener is registered before capturing, so drawPending
                            // tracks this child's frames during the retries.
                            registerDrawListener(child);

                            // A child without a public getAttachedFlutterEngine throws, which ends
                            // the whole search with null after the log.
                            Method getFlutterEngineMethod = child.getClass().getMethod("getAttachedFlutterEngine");
                            Object flutterEngine = getFlutterEngineMethod.invoke(child);

                            if (flutterEngine == null) {
                                Method getEngineMethod = child.getClass().getMethod("getFlutterEngine");
                                flutterEngine = getEngineMethod.invoke(child);

                            }

                            if (flutterEngine != null) {
                                Method getRendererMethod = flutterEngine.getClass().getMethod("getRenderer");
                                Object renderer = getRendererMethod.invoke(flutterEngine);

                                if (renderer != null) {
                                    // currentView, the child's parent, is passed as the root for
                                    // WebView offsets.
                                    Bitmap bitmap = captureFlutterBitmap(renderer, child, currentView);
                                    if (bitmap != null) {
                                        unregisterDrawListener();
                                        return bitmap;
                                    }
                                }
                            }
                        }

                        if (child instanceof ViewGroup) {
                            currentView = child;
                            break;
                        }
                    }
                }

            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        // The listener is removed on the failure path too, as on the success path above, so no
        // capture leaves it registered.
        unregisterDrawListener();

        return null;
    }

    public final boolean isFlutterContent(View element) {
        return isFlutterViewOrParent(element, false);
    }

    public final void forceRedraw(View view) {
        CountDownLatch latch = new CountDownLatch(1);

        // The listener is added and the view invalidated on the main looper, because view tree
        // observers and invalidation belong to the UI thread. The latch is created per call, so
        // only this call waits on it.
        new Handler(Looper.getMainLooper()).post(() -> {
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                @Override
                public void onDraw() {
                    // Listeners cannot be removed during draw dispatch, so the removal is posted to
                    // run after this pass.
                    view.post(() -> {
                        try {
                            if (view.getViewTreeObserver().isAlive()) {
                                view.getViewTreeObserver().removeOnDrawListener(this);
                            }
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    });
                    // Counts down on the first draw after the listener is added.
                    latch.countDown();
                }
            });
            view.postInvalidateOnAnimation();
        });

        try {
            // A timeout returns silently because the await result is not checked.
            latch.await(300, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}
