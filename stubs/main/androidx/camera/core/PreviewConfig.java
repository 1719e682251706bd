// Stand-in for the early CameraX API (androidx.camera.core, alpha releases): the preview's settings.
package androidx.camera.core;

public final class PreviewConfig {
    private PreviewConfig() {
    }

    public static final class Builder {
        public PreviewConfig build() {
            return new PreviewConfig();
        }
    }
}
