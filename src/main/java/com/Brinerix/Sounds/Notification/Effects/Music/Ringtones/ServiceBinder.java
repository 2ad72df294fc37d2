/*
 * A Binder for local binding that carries nothing but the service.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service object itself. The reference is weak, so a binder kept by a
 * client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        // Clients call service.get(), which yields null once the service has been collected.
        this.service = new WeakReference<>(service);
    }
}
