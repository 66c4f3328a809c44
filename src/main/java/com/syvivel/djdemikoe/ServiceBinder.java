package com.syvivel.djdemikoe;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service it bound to
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
