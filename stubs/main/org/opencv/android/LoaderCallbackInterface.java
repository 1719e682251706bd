// Small replacement for OpenCV's Android layer (org.opencv.android): the served AAR needs Android's
// native libraries, so org.openpnp:opencv serves org.opencv.core and imgproc here.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
