/* Stand-in for Google Play services' location callback (see FusedLocationProviderClient). */
package com.google.android.gms.location;

public abstract class LocationCallback {
    /**
     * No onLocationAvailability here, unlike Play services.
     */
    public void onLocationResult(LocationResult result) {
    }
}
