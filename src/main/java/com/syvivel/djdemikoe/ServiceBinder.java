package com.syvivel.djdemikoe;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
