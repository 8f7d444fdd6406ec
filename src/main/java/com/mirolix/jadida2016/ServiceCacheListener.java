/*
 * Forwards each reported change to broadcastStatusChange. AudioCacheMap reports only real changes,
 * so repeating an identical status sends nothing.
 */
package com.mirolix.jadida2016;

/**
 * Sends each status change of the service's cache on as a STATUS_CHANGE broadcast.
 */
public class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String path, CacheStatus status) {
        service.broadcastStatusChange(path, status);
    }
}
