// Small replacement for OpenCV's Android layer (org.opencv.android): loads the native library that
// org.openpnp:opencv ships for this host (Linux x86_64 and ARMv8).
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_1_0 = "3.1.0";

    /** Loads the natives into this class loader; says whether that worked. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "OpenCV natives not loaded: " + e);
            return false;
        }
    }

    /** There is no OpenCV Manager on this host to load the library from. */
    public static boolean initAsync(String Version, Context AppContext, LoaderCallbackInterface Callback) {
        return false;
    }
}
