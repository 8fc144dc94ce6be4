/* Stand-in for the mobile ads SDK's initialisation status (see MobileAds). */
package com.google.android.gms.ads.initialization;

/**
 * Lacks the SDK's getAdapterStatusMap.
 */
public class InitializationStatus {
}
