/*
 * Stand-in for Google Play services' fused location client (a device service that needs the Play
 * services host). It hands on to Android's LocationManager and its GPS provider.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            return Task.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (RuntimeException e) {
            return Task.forFailure(e);
        }
    }

    /** Answers with the location the GPS provider last reported. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        // Play services gets a fresh fix for this call, honouring priority and the token; both are
        // ignored here.
        return getLastLocation();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            private int updates = 0;

            @Override
            public void onLocationChanged(Location location) {
                if (++updates >= request.maxUpdates) {
                    removeLocationUpdates(callback);
                }
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        removeLocationUpdates(callback);
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        // Only the interval and update cap are used, on the GPS provider alone; Play services also
        // weighs the priority.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper);
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Task.forResult(null);
    }
}
