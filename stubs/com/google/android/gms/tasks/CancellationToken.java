/* Stand-in for Google Play services' cancellation token (see Task). */
package com.google.android.gms.tasks;

/**
 * Unlike Play services' token, has no isCancellationRequested or onCanceledRequested.
 */
public class CancellationToken {
}
