// A stand-in for the Flutter engine's FlutterRenderer, which no registry here serves: its bitmap is
// what the Flutter view draws, drawn through a Canvas.
package io.flutter.embedding.engine.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class FlutterRenderer {
    private final View view;

    public FlutterRenderer(View view) {
        this.view = view;
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
