/*
 * Serialises an AudioCacheMap into a Parcel on the worker thread and writes the marshalled bytes
 * to a private file, the exact form AudioCacheLoader reads back. The reply is SAVED unless an
 * IOException occurs. It echoes FILENAME so a receiver can match it to its request.
 */
package com.mirolix.jadida2016;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app's private file FILENAME in its Parcel form,
 * then replies SAVED, or ERROR when the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mirolix.jadida2016.extra.AUDIO_CACHE");
        String reply = "com.mirolix.jadida2016.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            e.printStackTrace();
            reply = "com.mirolix.jadida2016.AudioCacheSaver.broadcast.ERROR";
        } finally {
            // Parcels come from a shared pool, so this one is returned on both outcomes.
            parcel.recycle();
        }
        Intent broadcast = new Intent(reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mirolix.jadida2016.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
