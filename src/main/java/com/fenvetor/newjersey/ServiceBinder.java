package com.fenvetor.newjersey;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service. It holds the service only weakly, so a binder kept by a
 * client does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
