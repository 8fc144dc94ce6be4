/* Stand-in for Google Play services' cancellation source (see Task). */
package com.google.android.gms.tasks;

/**
 * No cancel() here, unlike Play services.
 */
public class CancellationTokenSource {
    private final CancellationToken token = new CancellationToken();

    public CancellationToken getToken() {
        return token;
    }
}
