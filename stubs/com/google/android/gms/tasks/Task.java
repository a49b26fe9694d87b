package com.google.android.gms.tasks;

import android.app.Activity;

/** Stand-in for Google Play services (play-services-maps / -location / -tasks), which need Google Play services on a device to do anything: a finished asynchronous result (the stand-ins' tasks are over when made). */
public class Task<T> {

    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() { return exception == null; }
    public boolean isComplete() { return true; }
    public T getResult() { return result; }
    public Exception getException() { return exception; }

    /** Calls the listener on the activity's main thread. */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        activity.runOnUiThread(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
