/*
 * Holds the URL and path of a deleted cache file. When run, it updates the service's record and
 * sends the DELETED broadcast.
 */
package com.mirolix.jadida2016;

/**
 * Runs once a cached file is deleted: the record stays, marked not downloaded and READY, and
 * DELETED is broadcast.
 */
public class DeleteCompletion implements Runnable {

    private final AudioCacheService service;
    private final String url;
    private final String filepath;

    public DeleteCompletion(AudioCacheService service, String url, String filepath) {
        this.service = service;
        this.url = url;
        this.filepath = filepath;
    }

    @Override
    public void run() {
        // Downloaded is cleared before the status changes, so anyone reacting to READY already
        // finds the record uncached.
        service.setDownloaded(url, false);
        service.setStatus(url, CacheStatus.READY);
        service.broadcastDeleted(url, filepath);
    }
}
