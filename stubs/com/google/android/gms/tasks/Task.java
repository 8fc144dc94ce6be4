/*
 * Stand-in for Google Play services' Task (a device service that needs the Play services host):
 * a result that is already known when the task is handed out; listeners hear it at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forFailure(Exception failure) {
        return new Task<>(null, failure);
    }

    /**
     * Called on the caller's thread before this returns; Play services delivers such listeners on
     * the main thread.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (failure == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }

    /** A task here is never canceled, so the listener is not called. */
    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        return this;
    }
}
