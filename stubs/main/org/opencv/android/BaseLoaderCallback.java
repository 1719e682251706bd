// Small replacement for OpenCV's Android layer (org.opencv.android): the callback told whether the
// library could be loaded. A failure is logged; there is no OpenCV Manager here to offer instead.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context AppContext) {
        mAppContext = AppContext;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader/BaseLoaderCallback", "OpenCV loading failed with status " + status);
        }
    }
}
