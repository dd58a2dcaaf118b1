/*
 * Wraps a bound service so a client in the same process can reach the service object through the
 * IBinder it receives.
 */
package com.vallalor.nfsongs2020;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it gives them the service object itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        // Held weakly, so the binder alone does not keep the service alive; service.get() may
        // return null once it is collected.
        this.service = new WeakReference<>(service);
    }
}
