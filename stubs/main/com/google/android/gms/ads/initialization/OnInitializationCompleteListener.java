// Plain stand-in for the ad service's start-up callback (com.google.android.gms.ads).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
