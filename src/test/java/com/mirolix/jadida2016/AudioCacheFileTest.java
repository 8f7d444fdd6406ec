/*
 * Robolectric tests that save and load the cache of AudioCacheService through AudioCacheSaver and
 * AudioCacheLoader. Each test starts services with start, drives the queued worker with
 * Host.runNext and reads replies with Host.lastBroadcast. The tests check both the broadcast
 * FILENAME and the records that a service holds afterwards.
 */
package com.mirolix.jadida2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFileTest {

    private static final String URL = "http://localhost/a.mp3";
    /**
     * The name the tests expect the service to use when SAVE_CACHE or LOAD_CACHE carries no
     * FILENAME.
     */
    private static final String DEFAULT_FILE = "com.mirolix.jadida2016_cache.dat";

    private static ServiceController<AudioCacheService> start(String action, String filename) {
        Intent intent = new Intent("com.mirolix.jadida2016.AudioCache.action." + action);
        if (filename != null) {
            intent.putExtra("com.mirolix.jadida2016.extra.FILENAME", filename);
        }
        // Runs create and then one start command with startId 1; later commands in a test use 2.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Writes one record to filename through a fresh service. Its file path is built from the
     * status, so each saved file can be recognised when loaded.
     */
    private static void save(String filename, CacheStatus status) {
        AudioCacheService service = start("START", null).get();
        service.setStatus(URL, status);
        service.setFilePath(URL, "/cache/" + status);
        service.setDownloaded(URL, true);
        // The record is set before SAVE_CACHE so that the saved file holds it.
        service.onStartCommand(new Intent("com.mirolix.jadida2016.AudioCache.action.SAVE_CACHE")
                .putExtra("com.mirolix.jadida2016.extra.FILENAME", filename), 0, 2);
        Host.runNext(AudioCacheSaver.class);
    }

    @Test
    public void saveCacheWithoutNameSavesToDefaultFile() {
        AudioCacheService service = start("START", null).get();
        service.setStatus(URL, CacheStatus.READY);
        service.onStartCommand(new Intent("com.mirolix.jadida2016.AudioCache.action.SAVE_CACHE"), 0, 2);
        Host.runNext(AudioCacheSaver.class);

        Intent saved = Host.lastBroadcast("com.mirolix.jadida2016.AudioCache.broadcast.SAVED");
        assertEquals(DEFAULT_FILE, saved.getStringExtra("com.mirolix.jadida2016.extra.FILENAME"));
        // A non-empty file shows the map was actually written, not only that a reply was sent.
        assertTrue(Host.app().getFileStreamPath(DEFAULT_FILE).length() > 0);
    }

    @Test
    public void loadCacheRestoresEverySavedRecord() {
        save(DEFAULT_FILE, CacheStatus.DOWNLOADED);

        // A separate service loads the file, so the asserted values can only come from disk.
        AudioCacheService loaded = start("LOAD_CACHE", null).get();
        Host.runNext(AudioCacheLoader.class);

        assertEquals(DEFAULT_FILE, Host.lastBroadcast("com.mirolix.jadida2016.AudioCache.broadcast.LOADED")
                .getStringExtra("com.mirolix.jadida2016.extra.FILENAME"));
        assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus(URL));
        assertEquals("/cache/DOWNLOADED", loaded.getFilePath(URL));
        assertTrue(loaded.isCached(URL));
    }

    @Test
    public void loadOfMissingFileBroadcastsErrorAndLaterLoadWorks() {
        AudioCacheService service = start("LOAD_CACHE", "never-saved.dat").get();
        Host.runNext(AudioCacheLoader.class);
        assertEquals("", Host.lastBroadcast("com.mirolix.jadida2016.AudioCache.broadcast.ERROR")
                .getStringExtra("com.mirolix.jadida2016.extra.FILE"));

        // The same service then loads a file that exists, and that load must succeed after the
        // earlier failure.
        save("later.dat", CacheStatus.READY);
        service.onStartCommand(new Intent("com.mirolix.jadida2016.AudioCache.action.LOAD_CACHE")
                .putExtra("com.mirolix.jadida2016.extra.FILENAME", "later.dat"), 0, 2);
        Host.runNext(AudioCacheLoader.class);
        assertEquals(CacheStatus.READY, service.getStatus(URL));
    }

    @Test
    public void switchSavesTheLoadedCacheBeforeLoadingTheNext() {
        save("a.dat", CacheStatus.READY);
        save("b.dat", CacheStatus.ERROR);
        AudioCacheService service = start("START", null).get();
        service.switchCacheFile("a.dat");
        Host.runNext(AudioCacheLoader.class);
        // This change is held only in memory until the switch below saves a.dat.
        service.setStatus(URL, CacheStatus.CANCELLED);

        service.switchCacheFile("b.dat");
        // The saver must run before the loader, so a.dat is written with CANCELLED before b.dat
        // replaces the records.
        assertEquals("a.dat", Host.runNext(AudioCacheSaver.class).getStringExtra("com.mirolix.jadida2016.extra.FILENAME"));
        assertEquals("b.dat", Host.runNext(AudioCacheLoader.class).getStringExtra("com.mirolix.jadida2016.extra.FILENAME"));
        assertEquals(CacheStatus.ERROR, service.getStatus(URL));

        // Reloading a.dat in a fresh service proves the switch saved the in-memory change.
        AudioCacheService check = start("LOAD_CACHE", "a.dat").get();
        Host.runNext(AudioCacheLoader.class);
        assertEquals(CacheStatus.CANCELLED, check.getStatus(URL));
    }
}
