/*
 * Callback that AudioCacheMap calls from setStatus when a record's status actually changes.
 */
package com.mirolix.jadida2016;

/**
 * Told by a cache of every status change of one of its records.
 */
public interface CacheListener {
    void onStatusChange(String path, CacheStatus status);
}
