/*
 * Reads a saved cache file back into an AudioCacheMap on the IntentService worker thread and
 * reports the result by broadcast. The whole file is read into bytes, unmarshalled into a Parcel
 * and rewound, then AudioCacheMap.CREATOR rebuilds the records. Any failure turns the reply into
 * ERROR. Both replies echo FILENAME so a receiver can tell which file they concern.
 */
package com.mirolix.jadida2016;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, written by AudioCacheSaver, back into an AudioCacheMap
 * and replies LOADED with it in AUDIO_CACHE, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
        Intent broadcast = new Intent("com.mirolix.jadida2016.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            // The buffer is sized from the file's length on disk. readFully throws EOFException,
            // caught as an IOException, if fewer bytes arrive.
            byte[] data = new byte[(int) getFileStreamPath(filename).length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so it must be rewound before the records
            // are read.
            parcel.setDataPosition(0);
            broadcast.putExtra("com.mirolix.jadida2016.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("com.mirolix.jadida2016.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mirolix.jadida2016.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
