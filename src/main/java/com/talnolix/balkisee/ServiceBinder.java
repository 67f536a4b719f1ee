/*
 * A generic Binder that carries only a weak reference to a service object of type T.
 */
package com.talnolix.balkisee;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service object has been garbage-collected, so every reader must
     * check for null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
