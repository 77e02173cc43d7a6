package com.mivorio.dev746621.app1058929;

import android.os.Binder;

import java.lang.ref.WeakReference;

// The binder that the app's services hand to the screens that bind them.
public class AudioServiceBinder<S> extends Binder {

    /**
     * Held weakly, so a bound screen does not keep the service from being collected; get() then
     * returns null.
     */
    public final WeakReference<S> serviceReference;

    public AudioServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
