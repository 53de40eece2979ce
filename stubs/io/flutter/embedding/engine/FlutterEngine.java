// A stand-in for the Flutter engine's FlutterEngine, which no registry here serves: it only hands
// out its renderer.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterEngine {
    private final FlutterRenderer renderer;

    public FlutterEngine(FlutterRenderer renderer) {
        this.renderer = renderer;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }
}
