/* Stand-in for the ads consent SDK's ad technology provider (an ad service, not rebuilt here). */
package com.google.ads.consent;

public class AdProvider {
    private final String name;
    private final String privacyPolicyUrlString;

    public AdProvider(String name, String privacyPolicyUrlString) {
        this.name = name;
        this.privacyPolicyUrlString = privacyPolicyUrlString;
    }

    public String getName() {
        return name;
    }

    public String getPrivacyPolicyUrlString() {
        return privacyPolicyUrlString;
    }
}
