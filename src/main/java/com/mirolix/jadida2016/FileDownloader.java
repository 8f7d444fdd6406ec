/*
 * Runs one HTTP download per queued request on the IntentService worker thread and reports each
 * stage by broadcast. A request is rejected before any bytes are written when its status code is
 * outside 2xx or its Content-Type is on the caller's unacceptable list. The transfer copies 8 KB
 * chunks and checks between them a flag that onStartCommand may set from the main thread. Every
 * reply carries FROM_URI; DOWNLOADING and DOWNLOADED also carry TO_PATH, and ERROR carries
 * ERROR_MESSAGE.
 */
package com.mirolix.jadida2016;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, and replies
 * DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED. A failed, cancelled or refused download
 * leaves no file at TO_PATH. CANCEL is taken at once in onStartCommand on the main thread.
 */
public class FileDownloader extends IntentService {

    /**
     * The URL being transferred, and whether a CANCEL for it came in. Written on both threads,
     * hence volatile.
     */
    private volatile String currentUrl;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void reply(String result, String url, Intent extras) {
        Intent intent = new Intent("com.mirolix.jadida2016.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            // Extras are copied before FROM_URI is set, so the URL argument always wins.
            intent.putExtras(extras);
        }
        intent.putExtra("com.mirolix.jadida2016.extra.FROM_URI", url);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was already acted on in onStartCommand, so here it only leaves the queue.
        if (intent == null || "com.mirolix.jadida2016.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mirolix.jadida2016.extra.TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mirolix.jadida2016.extra.UNACCEPTABLE_MIME_TYPES");
        Intent paths = new Intent().putExtra("com.mirolix.jadida2016.extra.TO_PATH", toPath);
        File file = new File(toPath);
        // The flag is cleared before currentUrl is published, so a CANCEL that matches the new URL
        // cannot be wiped out afterwards.
        cancelled = false;
        currentUrl = url;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.mirolix.jadida2016.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any non-2xx code, such as 404, becomes an IOException and so an ERROR reply with the
            // message java.io.IOException: HTTP status 404.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP status " + code);
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // "audio/MPEG; charset=x" becomes audio/mpeg, so list entries must be bare
                // lower-case types to match.
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(type)) {
                    throw new IOException("Unacceptable content type " + type);
                }
            }
            reply("DOWNLOADING", url, paths);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is tested before each read, so a cancel stops the copy once the chunk
                // in progress has been written.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // The streams are closed by now, so the partial file can be deleted.
            if (cancelled) {
                file.delete();
                reply("CANCELLED", url, null);
            } else {
                paths.putExtra("com.mirolix.jadida2016.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.mirolix.jadida2016.extra.AUTOPLAY", false));
                reply("DOWNLOADED", url, paths);
            }
        } catch (IOException e) {
            // A malformed URL and a failed connection, read or write all land here; anything at
            // TO_PATH is removed.
            file.delete();
            reply("ERROR", url, new Intent().putExtra("com.mirolix.jadida2016.extra.ERROR_MESSAGE", String.valueOf(e)));
        } finally {
            // With currentUrl cleared, a CANCEL that arrives after this transfer matches nothing.
            currentUrl = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A CANCEL stops the transfer of its FROM_URI if that one is running. It is still queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mirolix.jadida2016.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
            // Only the transfer now running can be stopped. A CANCEL for a URL still waiting in
            // the queue leaves that request to run.
            if (url != null && url.equals(currentUrl)) {
                cancelled = true;
            }
        }
        // super must still be called so that IntentService queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
