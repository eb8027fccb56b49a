package com.tellera.radio.guatemala;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands bound clients the service instance. The reference is weak, so a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
