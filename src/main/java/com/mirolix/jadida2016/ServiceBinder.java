/*
 * Returns the live service object, so a bound client in the same process calls its methods
 * directly without any messaging.
 */
package com.mirolix.jadida2016;

import android.os.Binder;

/**
 * Handed to clients that bind to AudioCacheService, so they can call it directly.
 */
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
