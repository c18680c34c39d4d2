/*
 * Generic Binder holding only a weak reference to the service given at construction.
 */
package com.selvavel.doaa_zawaj;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind to it. The reference is weak so a client holding
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been garbage-collected, so clients must check.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
