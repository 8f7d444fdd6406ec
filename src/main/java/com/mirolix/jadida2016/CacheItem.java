/*
 * Holds one record's fields with package-private access, so AudioCacheMap writes them directly and
 * other code reads through the getters.
 */
package com.mirolix.jadida2016;

/**
 * One cache record: the URL it is kept under, where its file is, its status, the download
 * progress and whether the file was downloaded in full.
 */
public class CacheItem {

    final String key;
    /**
     * Defaults of a new record: empty path, NONE, progress 0 and not downloaded.
     */
    String filePath = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean downloaded;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The record given for a URL that has none.
     */
    public static CacheItem empty() {
        // Each call gives a fresh item that is never stored, so changes to it are not seen again.
        return new CacheItem("");
    }

    public String getKey() {
        return key;
    }

    public String getFilePath() {
        return filePath;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
