/*
 * Stand-in for the AdMob SDK (an ad service, not rebuilt here).
 */
package com.google.android.gms.ads.initialization;

/**
 * No methods here; the SDK's has getAdapterStatusMap.
 */
public interface InitializationStatus {
}
