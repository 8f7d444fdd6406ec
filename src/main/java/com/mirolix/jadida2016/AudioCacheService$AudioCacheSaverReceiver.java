package com.mirolix.jadida2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver replies for savingFile. Whether saved, cancelled or failed, the save is
 * over. Each branch clears the pending save and then starts the queued load, so a switch goes
 * ahead even after a failed save.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mirolix.jadida2016.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
            // pick up only those broadcasts which reference the file we are currently trying to save
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFile = "";
                if (service.queuedFile != null && service.queuedFile.length() > 0) {
                    // loadCache clears queuedFile itself when it starts. The clear after it also
                    // covers the cases where loadCache returns early.
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        } else
        if ("com.mirolix.jadida2016.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                if (service.queuedFile != null && service.queuedFile.length() > 0) {
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        } else
        if ("com.mirolix.jadida2016.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.queuedFile != null && service.queuedFile.length() > 0) {
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        }
    }
}
