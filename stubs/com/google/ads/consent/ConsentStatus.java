/* Stand-in for the ads consent SDK's status (an ad service, not rebuilt here). */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
