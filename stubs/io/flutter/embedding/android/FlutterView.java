// A stand-in for the Flutter engine's FlutterView, which no registry here serves: a plain View with
// its own engine attached, whose renderer draws this view.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterView extends View {
    private final FlutterEngine engine;

    public FlutterView(Context context) {
        super(context);
        engine = new FlutterEngine(new FlutterRenderer(this));
    }

    public FlutterEngine getAttachedFlutterEngine() {
        return engine;
    }
}
