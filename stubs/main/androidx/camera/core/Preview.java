// Stand-in for the early CameraX API (androidx.camera.core, alpha releases): the stand-in camera's
// preview, handing its listener one output with a SurfaceTexture when it starts.
package androidx.camera.core;

import android.graphics.SurfaceTexture;

public class Preview extends UseCase {
    private OnPreviewOutputUpdateListener listener;

    public Preview(PreviewConfig config) {
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    void start() {
        if (listener != null) {
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            listener.onUpdated(new PreviewOutput() {
                @Override
                public SurfaceTexture getSurfaceTexture() {
                    return surfaceTexture;
                }
            });
        }
    }

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public abstract static class PreviewOutput {
        public abstract SurfaceTexture getSurfaceTexture();
    }
}
