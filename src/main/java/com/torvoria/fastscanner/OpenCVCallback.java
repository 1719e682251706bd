package com.torvoria.fastscanner;

import android.content.Context;

import org.opencv.android.BaseLoaderCallback;

/**
 * Loader callback for OpenCV. ResultActivity overrides onManagerConnected for the SUCCESS status
 * and leaves every other status to the base callback.
 */
public class OpenCVCallback extends BaseLoaderCallback {

    public OpenCVCallback(Context context) {
        super(context);
    }
}
