// Stand-in for the early CameraX API (androidx.camera.core, alpha releases) that the app calls; the
// versions Maven Central serves have another API. A use case bound to the stand-in camera device.
package androidx.camera.core;

public abstract class UseCase {
}
