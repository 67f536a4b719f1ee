package com.talnolix.balkisee;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for clients in the same process. The service is held weakly, so get() may return null.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
