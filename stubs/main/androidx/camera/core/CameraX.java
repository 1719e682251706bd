// Stand-in for the early CameraX API (androidx.camera.core, alpha releases) that the app calls; the
// versions Maven Central serves have another API. It binds use cases to a stand-in camera device: a
// bound preview gets its output once the owner is resumed and its window has been attached.
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CameraX {
    private static final List<UseCase> bound = new ArrayList<>();

    private CameraX() {
    }

    public static void bindToLifecycle(LifecycleOwner lifecycleOwner, UseCase... useCases) {
        List<UseCase> cases = Arrays.asList(useCases);
        bound.addAll(cases);
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                // The preview starts after the window is attached, as a camera opens after resume.
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (UseCase useCase : cases) {
                        if (bound.contains(useCase) && useCase instanceof Preview) {
                            ((Preview) useCase).start();
                        }
                    }
                });
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                bound.removeAll(cases);
            }
        });
    }

    public static void unbindAll() {
        bound.clear();
    }
}
