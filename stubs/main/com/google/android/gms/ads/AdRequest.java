// Plain stand-in for the ad service's request (com.google.android.gms.ads): no ad ever loads.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code that the stand-in reports for every load: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
