package com.google.android.gms.tasks;

/** Stand-in for Google Play services (play-services-maps / -location / -tasks), which need Google Play services on a device to do anything: hears that a task is over. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
