package com.mivorio.dev341420.app706021;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client a weak reference to the service that returned it from onBind.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
