/*
 * Stand-in for the ads consent SDK's consent store (an ad service, not rebuilt here): it keeps the
 * status it is given, and knows of no ad providers, as no ad service is reached.
 */
package com.google.ads.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static ConsentInformation instance;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private final List<AdProvider> adProviders = new ArrayList<>();

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    /**
     * Held in memory only; the consent SDK saves the status across app starts.
     */
    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public List<AdProvider> getAdProviders() {
        return adProviders;
    }
}
