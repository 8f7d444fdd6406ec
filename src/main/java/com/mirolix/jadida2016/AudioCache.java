/*
 * Declares the per-URL record operations of the audio download cache, with a listener that hears
 * of status changes. AudioCacheMap implements it in memory and in Parcel form.
 */
package com.mirolix.jadida2016;

/**
 * A cache of downloaded audio files, one record per URL. The path argument of each call is the
 * record's key, the URL the file was downloaded from.
 */
public interface AudioCache {
    CacheItem getItem(String path);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String path, int progress);

    void setProgressWithStatus(String path, int progress, CacheStatus status);

    void setStatus(String path, CacheStatus status);

    void setFilePath(String path, String filepath);

    void setDownloaded(String path, boolean downloaded);

    /**
     * A record can exist before its file is downloaded in full, so contains and isCached can
     * differ for the same URL.
     */
    boolean contains(String path);

    boolean isCached(String path);

    CacheStatus getStatus(String path);

    String getFilePath(String path);

    String getFileName(String path);

    String createFilePath(String path);
}
