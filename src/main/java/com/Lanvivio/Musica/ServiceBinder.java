/*
 * Generic so a client casts the IBinder once, as the cache test does with
 * ServiceBinder<AudioCacheService>, and then calls the service object directly.
 */
package com.Lanvivio.Musica;

import android.os.Binder;

/* ServiceBinder
    The Binder a local service returns from onBind. A client in the same process gets the service
    itself back with getService().
 */
public class ServiceBinder<T>
        extends Binder
{
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     Returns the service that made this binder.
     */
    public T getService() {
        return service;
    }
}
