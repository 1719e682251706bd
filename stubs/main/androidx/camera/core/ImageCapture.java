// Stand-in for the early CameraX API (androidx.camera.core, alpha releases): the stand-in camera's
// still capture. The picture it takes is the JPEG file named by the system property camera.frame.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    public ImageCapture(ImageCaptureConfig config) {
    }

    /** Writes the frame's bytes to file, then reports through the executor. */
    public void takePicture(File file, Executor executor, OnImageSavedListener listener) {
        String frame = System.getProperty("camera.frame");
        if (frame == null) {
            executor.execute(() -> listener.onError(ImageCaptureError.UNKNOWN_ERROR, "No camera frame: set camera.frame", null));
            return;
        }
        try {
            Files.copy(new File(frame).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            executor.execute(() -> listener.onImageSaved(file));
        } catch (IOException e) {
            executor.execute(() -> listener.onError(ImageCaptureError.FILE_IO_ERROR, String.valueOf(e), e));
        }
    }

    public enum ImageCaptureError {
        UNKNOWN_ERROR,
        FILE_IO_ERROR
    }

    public interface OnImageSavedListener {
        void onImageSaved(@NonNull File file);

        void onError(@NonNull ImageCaptureError imageCaptureError, @NonNull String message, @Nullable Throwable cause);
    }
}
