/*
 * Checks the audio cache in two ways: through a service bound under Robolectric, whose binder
 * hands out the cache, and through a bare AudioCacheMap. The bound test registers a receiver for
 * the status-change action before it touches the cache. It then calls Host.idle so the main looper
 * delivers that broadcast before the asserts. The map tests cover several rules: what unknown keys
 * answer, when an entry counts as cached, that file names differ by URL, and that a Parcel round
 * trip keeps every record.
 */
package com.mirolix.jadida2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Used only as a key here; nothing in this file connects to it.
     */
    private static final String URL = "http://localhost/a.mp3";

    @Test
    public void boundClientUsesTheCacheAndHearsStatusChanges() {
        List<Intent> heard = new ArrayList<>();
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.mirolix.jadida2016.AudioCache.broadcast.STATUS_CHANGE"), Context.RECEIVER_NOT_EXPORTED);
        Intent bind = new Intent(Host.app(), AudioCacheService.class);
        // onBind is called directly on a created service instead of going through bindService, and
        // the cast fails if it returns any other binder type.
        ServiceBinder binder = (ServiceBinder) Robolectric.buildService(AudioCacheService.class, bind).create().get().onBind(bind);
        AudioCache cache = binder.getService();

        assertFalse(cache.contains(URL));
        cache.setStatus(URL, CacheStatus.QUEUED);
        cache.setFilePath(URL, cache.createFilePath(URL));
        cache.setProgress(URL, 40);
        // The receiver runs on the main looper, so without idling here the list would still be
        // empty.
        Host.idle();

        // Exactly one broadcast: of the three updates, only setStatus announces on this action,
        // while the path and progress updates send nothing to it.
        assertEquals(1, heard.size());
        assertEquals("QUEUED", heard.get(0).getStringExtra("com.mirolix.jadida2016.extra.STATUS"));
        assertEquals(URL, heard.get(0).getStringExtra("com.mirolix.jadida2016.extra.FILE"));
        assertTrue(cache.contains(URL));
        // A QUEUED entry with a path is known but not cached; isCached also needs the downloaded
        // mark, as the map test below shows.
        assertFalse(cache.isCached(URL));
        assertEquals(CacheStatus.QUEUED, cache.getStatus(URL));
        // The path from createFilePath is the cache directory joined with getFileName for the same
        // URL.
        assertEquals(new File(cache.getCacheDirectory(), cache.getFileName(URL)).getPath(), cache.getFilePath(URL));
        CacheItem item = cache.getItem(URL);
        assertEquals(URL, item.getKey());
        assertEquals(40, item.getProgress());
        assertEquals(cache.getFilePath(URL), item.getFilePath());
    }

    @Test
    public void mapAnswersEmptyForUnknownUrls() {
        AudioCacheMap map = new AudioCacheMap();
        // An unknown URL answers NONE, an empty path and a placeholder item, never null.
        assertEquals(CacheStatus.NONE, map.getStatus(URL));
        assertEquals("", map.getFilePath(URL));
        assertFalse(map.contains(URL));
        assertFalse(map.isCached(URL));
        assertEquals(CacheStatus.NONE, map.getItem(URL).getStatus());
    }

    @Test
    public void mapIsCachedOnlyWhenMarkedDownloaded() {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(URL, CacheStatus.DOWNLOADED);
        assertTrue(map.contains(URL));
        // Status DOWNLOADED alone is not enough; the downloaded flag is kept apart and must be set
        // too.
        assertFalse(map.isCached(URL));
        map.setDownloaded(URL, true);
        assertTrue(map.isCached(URL));
    }

    @Test
    public void mapGivesDistinctUrlsDistinctFileNames() {
        AudioCacheMap map = new AudioCacheMap();
        assertEquals(map.getFileName(URL), map.getFileName(URL));
        // A query string must change the name, and "/" against "_" must not collide; a name that
        // swapped slashes for underscores would send both of these URLs to one file.
        assertNotEquals(map.getFileName(URL), map.getFileName(URL + "?x"));
        assertNotEquals(map.getFileName("http://a/b/c"), map.getFileName("http://a/b_c"));
    }

    @Test
    public void mapParcelKeepsEveryRecord() {
        AudioCacheMap map = new AudioCacheMap();
        map.setProgressWithStatus(URL, 100, CacheStatus.DOWNLOADED);
        map.setFilePath(URL, "/x/a");
        map.setDownloaded(URL, true);
        map.setStatus("http://localhost/b.mp3", CacheStatus.ERROR);

        // Marshalling to bytes and back copies the data the way a trip between processes would,
        // rather than reading the same Parcel object.
        Parcel out = Parcel.obtain();
        map.writeToParcel(out, 0);
        byte[] bytes = out.marshall();
        Parcel in = Parcel.obtain();
        in.unmarshall(bytes, 0, bytes.length);
        // The read position must go back to the start, or CREATOR would begin reading at the end
        // of the data.
        in.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(in);

        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus(URL));
        assertEquals(100, copy.getItem(URL).getProgress());
        assertEquals("/x/a", copy.getFilePath(URL));
        assertTrue(copy.isCached(URL));
        assertEquals(CacheStatus.ERROR, copy.getStatus("http://localhost/b.mp3"));
        // The ERROR entry never got the downloaded flag, so it is still not cached after the copy.
        assertFalse(copy.isCached("http://localhost/b.mp3"));
    }
}
