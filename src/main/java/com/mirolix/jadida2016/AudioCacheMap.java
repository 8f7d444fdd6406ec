/*
 * Keeps one mutable CacheItem per URL in insertion order, creates records on first write and
 * reports status changes to one listener. Reads on an unknown URL never create a record; they
 * answer from a throwaway default item. File names come from a SHA-256 hash of the URL under the
 * external cache folder. writeToParcel and CREATOR use the same field order, and AudioCacheSaver
 * and AudioCacheLoader use that order as the file format.
 */
package com.mirolix.jadida2016;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory AudioCache with its records kept by URL. A set call on a URL with no record makes
 * the record first. The Parcel form carries every record but not the listener, which whoever
 * unparcels the map attaches again.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so records are parcelled and restored in the order they
     * were first written.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Every setter goes through here, so the first write to a URL creates its record with the
     * CacheItem defaults.
     */
    private CacheItem record(String path) {
        CacheItem item = items.get(path);
        if (item == null) {
            item = new CacheItem(path);
            items.put(path, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String path) {
        CacheItem item = items.get(path);
        // The empty item is not stored, so writes to it are lost and contains stays false.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's cache folder on external storage, found without a Context.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mirolix.jadida2016/cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String path, int progress) {
        record(path).progress = progress;
    }

    @Override
    public void setProgressWithStatus(String path, int progress, CacheStatus status) {
        // Progress is set before the status, so a listener woken by the status change already sees
        // the new progress.
        setProgress(path, progress);
        setStatus(path, status);
    }

    /**
     * The listener hears of the change only when the status differs from the one recorded.
     */
    @Override
    public void setStatus(String path, CacheStatus status) {
        CacheItem item = record(path);
        // A new record starts as NONE, so setStatus(url, NONE) on an unknown URL creates the
        // record without notifying anyone.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChange(path, status);
            }
        }
    }

    @Override
    public void setFilePath(String path, String filepath) {
        record(path).filePath = filepath;
    }

    @Override
    public void setDownloaded(String path, boolean downloaded) {
        record(path).downloaded = downloaded;
    }

    @Override
    public boolean contains(String path) {
        return items.containsKey(path);
    }

    @Override
    public boolean isCached(String path) {
        return getItem(path).downloaded;
    }

    @Override
    public CacheStatus getStatus(String path) {
        return getItem(path).status;
    }

    @Override
    public String getFilePath(String path) {
        return getItem(path).filePath;
    }

    /**
     * The SHA-256 digest of the URL in hex, so distinct URLs get distinct names that are safe in
     * any file system.
     */
    @Override
    public String getFileName(String path) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            // The 32 digest bytes give 64 hex characters. %02x prints a negative byte in unsigned
            // form, so -1 gives ff and 15 gives 0f.
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String createFilePath(String path) {
        return new File(getCacheDirectory(), getFileName(path)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so CREATOR knows how many five-field records follow.
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.key);
            dest.writeString(item.filePath);
            // The status is stored by name, so reordering CacheStatus keeps saved files readable
            // but renaming a constant does not.
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // Reading goes through record, so a repeated key merges into one record and its
                // later fields win.
                CacheItem item = map.record(in.readString());
                item.filePath = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
