// Stand-in for the early CameraX API (androidx.camera.core, alpha releases): the capture's settings.
// The stand-in camera takes its frame as it is, so the rotation is not applied.
package androidx.camera.core;

public final class ImageCaptureConfig {
    private ImageCaptureConfig() {
    }

    public static final class Builder {
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCaptureConfig build() {
            return new ImageCaptureConfig();
        }
    }
}
