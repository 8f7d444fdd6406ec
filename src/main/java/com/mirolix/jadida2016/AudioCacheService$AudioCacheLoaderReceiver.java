package com.mirolix.jadida2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader replies. Only a reply naming loadingFile is acted on, so replies for an
 * earlier load are dropped. Each handled reply clears the pending load, so the next loadCache is
 * not blocked.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mirolix.jadida2016.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
            // pick up only those broadcasts which reference the file we are currently trying to load
            if (filename != null && filename.equals(service.loadingFile)) {
                service.loadedFile = filename;
                // The loaded map replaces the cache outright, so the listener has to be attached
                // again below.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mirolix.jadida2016.extra.AUDIO_CACHE");
                if (filename.equals(service.queuedFile)) {
                    service.queuedFile = "";
                }
                service.cache.setListener(new ServiceCacheListener(service));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFile = "";
                return;
            }
        } else
        if ("com.mirolix.jadida2016.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
                return;
            }
        } else
        if ("com.mirolix.jadida2016.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
                return;
            }
        }
    }
}
