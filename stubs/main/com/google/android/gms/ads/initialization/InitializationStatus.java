// Plain stand-in for the ad service's start-up status (com.google.android.gms.ads).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
