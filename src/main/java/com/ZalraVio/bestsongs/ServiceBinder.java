package com.ZalraVio.bestsongs;

import android.app.Service;
import android.os.Binder;

/**
 * The binder that a local service returns from onBind, so that bound clients in the same process
 * can call the service directly.
 */
public class ServiceBinder<S extends Service> extends Binder {

    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
