package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task: already finished when handed out, so a listener runs as
 * soon as it is added. Only the members the app calls.
 */
public final class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Exception error); }

    private final T result;
    private final Exception error;

    private Task(T result, Exception error) { this.result = result; this.error = error; }

    public static <T> Task<T> done(T result) { return new Task<>(result, null); }
    public static <T> Task<T> failed(Exception error) { return new Task<>(null, error); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (error == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) listener.onFailure(error);
        return this;
    }
}
