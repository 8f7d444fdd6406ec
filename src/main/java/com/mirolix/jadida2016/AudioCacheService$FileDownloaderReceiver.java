package com.mirolix.jadida2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader replies into cache status changes and AudioCache broadcasts. Replies for a
 * url with no cache record are ignored. It reads service.cache directly, which stays non-null
 * while it is registered, because onDestroy unregisters it before setting cache to null.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mirolix.jadida2016.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String url = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
            if (url != null && url.length() > 0 && service.cache.contains(url)) {
                String toPath = intent.getStringExtra("com.mirolix.jadida2016.extra.TO_PATH");
                service.cache.setStatus(url, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(url, toPath);
            }
        }
        // This is a plain if, not else-if. The actions differ, so at most one branch runs.
        if ("com.mirolix.jadida2016.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String url = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
            if (url != null && url.length() > 0 && service.cache.contains(url)) {
                String toPath = intent.getStringExtra("com.mirolix.jadida2016.extra.TO_PATH");
                service.cache.setDownloaded(url, true);
                service.cache.setStatus(url, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.mirolix.jadida2016.extra.AUTOPLAY", false);
                service.broadcastDownloaded(url, toPath, autoplay);
            }
        } else
        if ("com.mirolix.jadida2016.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
            if (url != null && url.length() > 0 && service.cache.contains(url)) {
                // A cancellation is recorded in the cache only, and no AudioCache broadcast is
                // sent for it.
                service.cache.setStatus(url, CacheStatus.CANCELLED);
            }
        } else
        if ("com.mirolix.jadida2016.FileDownloader.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
            if (url != null && url.length() > 0 && service.cache.contains(url)) {
                service.cache.setStatus(url, CacheStatus.ERROR);
                String message = intent.getStringExtra("com.mirolix.jadida2016.extra.ERROR_MESSAGE");
                // When there is a message, broadcastFileError carries it in the FILE extra.
                // Without one, the generic error with an empty FILE is sent.
                if (message != null && message.length() > 0) {
                    service.broadcastFileError(message);
                    return;
                } else {
                    service.broadcastError();
                    return;
                }
            }
        }
    }
}
