/*
 * Runs an Android service that keeps an in-memory audio cache keyed by URL. It passes downloads,
 * cache saves and cache loads to separate services and turns their results into its own
 * broadcasts. Requests arrive either as onStartCommand actions or from bound clients calling the
 * public methods. Work goes out through startService, and three receivers registered in onCreate
 * check each reply against the savingFile and loadingFile fields before updating state. Switching
 * cache files happens in order: the current file is saved first, the queued file is loaded only
 * when that save reports back, and the loaded map then replaces the cache object.
 */
package com.mirolix.jadida2016;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by delegation: the interface methods forward to the cache field, so
 * replacing that field after a load changes what every caller sees.
 */
@SuppressWarnings("unused")
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy; a null field means it is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * True while a save or load started by this service has not yet reported back; the receivers
     * clear them whatever the outcome.
     */
    boolean saving;
    boolean loading;
    /**
     * Name of the file the current cache was loaded from; when it is empty, switchCacheFile loads
     * directly and onDestroy's final save does nothing.
     */
    String loadedFile = "";
    /**
     * Names of the save and load in progress; the receivers ignore broadcasts naming any other
     * file, and saveCache and loadCache will not start a second run for the same name.
     */
    String savingFile;
    String loadingFile;
    /**
     * File to load once the pending save of loadedFile finishes; empty means no switch is pending.
     */
    String queuedFile = "";
    CacheListener listener;

    private final Handler handler = new Handler();

    // use an in-memory cache if none other exists
    AudioCache cache = new AudioCacheMap();

    public AudioCacheService() {
    }

    /**
     * On Android 13 and later the receiver is registered as not exported, so it only gets
     * broadcasts from this app; earlier versions lack that flag and use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Sends the cache to AudioCacheSaver as a parcelable extra, and the result comes back through
     * AudioCacheSaverReceiver. Empty names, a null cache, or a save already running under this
     * same name return without doing anything.
     */
    private void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The cast means cache must be an AudioCacheMap at this point.
        saverIntent.putExtra("com.mirolix.jadida2016.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saverIntent.putExtra("com.mirolix.jadida2016.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(saverIntent);
    }

    /**
     * This method and the other interface methods below forward to cache. When cache is null, as
     * it is after onDestroy, they return a neutral value or do nothing instead of throwing.
     */
    @Override
    public final CacheItem getItem(String path) {
        return cache != null ? this.cache.getItem(path) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? this.cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String path, int progress) {
        if (cache != null) {
            this.cache.setProgress(path, progress);
        }
    }

    @Override
    public final void setProgressWithStatus(String path, int progress, CacheStatus status) {
        if (cache != null) {
            this.cache.setProgressWithStatus(path, progress, status);
        }
    }

    @Override
    public final void setStatus(String path, CacheStatus status) {
        if (cache != null) {
            this.cache.setStatus(path, status);
        }
    }

    @Override
    public final void setFilePath(String path, String filepath) {
        if (cache != null) {
            this.cache.setFilePath(path, filepath);
        }
    }

    /**
     * Announces a finished download with the source URL, the target path and whether playback
     * should start; FileDownloaderReceiver calls it after marking the entry downloaded.
     */
    final void broadcastDownloaded(String url, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mirolix.jadida2016.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mirolix.jadida2016.extra.FROM_URI", url);
        intent.putExtra("com.mirolix.jadida2016.extra.TO_PATH", path);
        intent.putExtra("com.mirolix.jadida2016.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    @Override
    public final void setDownloaded(String path, boolean downloaded) {
        if (cache != null) {
            this.cache.setDownloaded(path, downloaded);
        }
    }

    /**
     * Returns true when the file is already present or a download was handed to FileDownloader,
     * and false for an empty URL, a null cache or no network. Example: with overwrite false and a
     * cached entry whose file still exists, the status becomes READY, ALREADY_IN_CACHE is
     * broadcast and nothing is downloaded. If that file was removed from disk, the method falls
     * through and downloads it again.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay) {
        if (cache == null || url == null || url.length() <= 0) return false;
        if (!overwrite && cache.isCached(url)) {
            String path = cache.getFilePath(url);
            if (new File(path).exists()) {
                cache.setStatus(url, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.mirolix.jadida2016.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mirolix.jadida2016.extra.FROM_URI", url);
                intent.putExtra("com.mirolix.jadida2016.extra.TO_PATH", path);
                intent.putExtra("com.mirolix.jadida2016.extra.AUTOPLAY", autoplay);
                this.sendBroadcast(intent);
                // no need to overwrite
                return true;
            }
        }

        // Checked only after the cache shortcut, so files already on the device are reported even
        // when offline.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        // if u got here, the file is not on the device or we want to overwrite it
        cache.setStatus(url, CacheStatus.QUEUED);
        // The cache directory is created first so the downloader has somewhere to write; mkdirs
        // just returns false if it already exists.
        File dir = new File(cache.getCacheDirectory());
        dir.mkdirs();
        // use the created path as the download path
        String to = cache.createFilePath(url);
        cache.setFilePath(url, to);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mirolix.jadida2016.extra.FROM_URI", url);
        // The path is read back from the cache entry, so the extra matches whatever the entry
        // holds after setFilePath.
        intent.putExtra("com.mirolix.jadida2016.extra.TO_PATH", cache.getFilePath(url));
        intent.putExtra("com.mirolix.jadida2016.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mirolix.jadida2016.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.mirolix.jadida2016.extra.OVERWRITE", overwrite);
        ArrayList<String> excludedTypes = new ArrayList<>();
        excludedTypes.add("text/html");
        intent.putStringArrayListExtra("com.mirolix.jadida2016.extra.UNACCEPTABLE_MIME_TYPES", excludedTypes);
        this.startService(intent);
        return true;
    }

    /**
     * Generic error broadcast that names no file; the receivers send it when a save, load or
     * download fails without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mirolix.jadida2016.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mirolix.jadida2016.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum constant name, so receivers get a String rather than the
     * enum.
     */
    final void broadcastStatusChange(String path, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mirolix.jadida2016.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mirolix.jadida2016.extra.STATUS", status.name());
        intent.putExtra("com.mirolix.jadida2016.extra.FILE", path);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mirolix.jadida2016.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mirolix.jadida2016.extra.FROM_URI", url);
        intent.putExtra("com.mirolix.jadida2016.extra.TO_PATH", path);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String path) {
        return cache != null && this.cache.contains(path);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mirolix.jadida2016.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mirolix.jadida2016.extra.FROM_URI", url);
        intent.putExtra("com.mirolix.jadida2016.extra.TO_PATH", path);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean isCached(String path) {
        return cache != null && this.cache.isCached(path);
    }

    @Override
    public final CacheStatus getStatus(String path) {
        return cache != null ? this.cache.getStatus(path) : CacheStatus.NONE;
    }


    /**
     * Same action as broadcastError, but it carries an error message and the URL it applies to.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mirolix.jadida2016.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mirolix.jadida2016.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mirolix.jadida2016.extra.FILE", url);
        this.sendBroadcast(intent);
    }

    @Override
    public final String getFilePath(String path) {
        return cache != null ? this.cache.getFilePath(path) : "";
    }

    @Override
    public final String getFileName(String path) {
        return cache != null ? this.cache.getFileName(path) : "";
    }

    @Override
    public final String createFilePath(String path) {
        return cache != null ? this.cache.createFilePath(path) : "";
    }

    /**
     * Asks AudioCacheLoader to read the named file; the loaded map arrives in
     * AudioCacheLoaderReceiver. It skips empty names, a null cache, or a load already running for
     * this name. Starting the queued file also clears queuedFile, so that file is not loaded a
     * second time.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mirolix.jadida2016.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        this.startService(intent);
        if (filename.equals(queuedFile)){
            queuedFile = "";
        }
    }

    /**
     * Example: with loadedFile a.dat, switching to b.dat sets queuedFile to b.dat and saves a.dat.
     * When the saver reports SAVED, CANCELLED or ERROR for a.dat, the receiver loads b.dat.
     * Switching back to a.dat before then clears queuedFile, so no load follows. With nothing
     * loaded yet, the file is loaded at once without a save.
     */
    public final void switchCacheFile(String filename){
        if (filename == null || filename.length() <= 0) return;
        if (loadedFile == null || loadedFile.length() == 0){
            loadCache(filename);
        } else {
            if (!filename.equals(loadedFile)){
                queuedFile = filename;
                saveCache(loadedFile);
            } else {
                queuedFile = "";
            }
        }
    }

    /**
     * Sends a CANCEL action for the URL to FileDownloader; the CANCELLED broadcast that comes back
     * is what sets the entry's status.
     */
    public final void cancelDownload(String url) {
        if (cache == null || url == null || url.length() <= 0) return;
        CacheStatus status = cache.getStatus(url);
        // queued downloads are left alone, only running ones are cancelled
        if (status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.mirolix.jadida2016.FileDownloader.action.CANCEL", null, getApplicationContext(),FileDownloader.class);
            intent.putExtra("com.mirolix.jadida2016.extra.FROM_URI", url);
            startService(intent);
        }
    }

    /**
     * Returns false for an empty URL, a null cache, no network or an uncached URL, and true
     * otherwise, even though deleting an existing file finishes later. An entry with no file path
     * is left untouched.
     */
    public final boolean deleteCachedFile(String url) {
        if (cache == null || url == null || url.length() <= 0) return false;
        if (!NetworkUtils.isAvailable() || !cache.isCached(url)){
            return false;
        }
        String filepath = cache.getFilePath(url);
        if (filepath == null || filepath.length() <= 0) {
            return true;
        }

        // if file exists on device, delete it. after completion, notify and update record in cache asap.
        File file = new File(filepath);
        // The file is already gone, so the entry is updated right away: not downloaded, status
        // READY.
        if (!file.exists()) {
            cache.setDownloaded(url, false);
            cache.setStatus(url, CacheStatus.READY);
            return true;
        }

        // start a background async task to delete the file, then set cache-related properties from within a handler
        new BackgroundTask(new DeleteCompletion(this, url, filepath)).execute(filepath);
        return true;
    }

    /**
     * This method and the next two relay SAVED, LOADED and CANCELLED under this service's own
     * action names, carrying the file name the helper service reported.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mirolix.jadida2016.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mirolix.jadida2016.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mirolix.jadida2016.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mirolix.jadida2016.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mirolix.jadida2016.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mirolix.jadida2016.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Same ERROR action, with the given text placed in the FILE extra.
     */
    final void broadcastFileError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mirolix.jadida2016.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mirolix.jadida2016.extra.FILE", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder built on this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // NetworkUtils gets the application context before anything can call isAvailable.
        NetworkUtils.setContext(getApplicationContext());
        // The map is replaced when the field is null or is the shared AudioCacheMap.EMPTY
        // instance, and the service's listener is attached to whichever map is then in use.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new ServiceCacheListener(this));

        // The null checks keep each receiver from being registered twice if onCreate runs again.
        if (downloaderReceiver == null) {
            // Filter which FileDownloader Intent Actions are of interest.
            IntentFilter intentFilter = new IntentFilter("com.mirolix.jadida2016.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mirolix.jadida2016.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mirolix.jadida2016.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mirolix.jadida2016.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create a new receiver to handle Intents
            downloaderReceiver = new FileDownloaderReceiver(this);

            // Actually register the receiver with the system
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null){
            // Filter which AudioCacheSaver Intent Actions are of interest.
            IntentFilter intentFilter = new IntentFilter("com.mirolix.jadida2016.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mirolix.jadida2016.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mirolix.jadida2016.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create a new receiver to handle Intents
            saverReceiver = new AudioCacheSaverReceiver(this);

            // Actually register the receiver with the system
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // Save and load state is reset when the receiver is first registered, so a stale
                // name cannot block a new save or load.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Filter which AudioCacheLoader Intent Actions are of interest.
            IntentFilter intentFilter = new IntentFilter("com.mirolix.jadida2016.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mirolix.jadida2016.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mirolix.jadida2016.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create a new receiver to handle Intents
            loaderReceiver = new AudioCacheLoaderReceiver(this);

            // Actually register the receiver with the system
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // unregister the file download receiver
        if (downloaderReceiver != null) {
            // Receivers are removed first so no helper reply arrives while the service is torn
            // down.
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // unregister the file save receiver
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        // unregister the cache load receiver
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // savingFile was cleared above, so this last save is not skipped as a duplicate; nothing
        // is saved when loadedFile is empty. It must run before cache is set to null, because
        // saveCache puts the cache into the intent.
        saveCache(loadedFile);
        if (cache != null) {
            this.cache.setListener(null);
        }
        // From here on the delegating methods return their fallback values.
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true; // rebinding supported
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM need no work beyond the service having started. SAVE_CACHE and
        // LOAD_CACHE fall back to com.mirolix.jadida2016_cache.dat when no file name is given.
        String action = intent.getAction();
        if (action.equals("com.mirolix.jadida2016.AudioCache.action.START")) {
        } else if (action.equals("com.mirolix.jadida2016.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
            saveCache((filename == null || filename.length() == 0) ? "com.mirolix.jadida2016_cache.dat" : filename);
        } else if (action.equals("com.mirolix.jadida2016.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
            loadCache((filename == null || filename.length() == 0) ? "com.mirolix.jadida2016_cache.dat" : filename);
        } else if (action.equals("com.mirolix.jadida2016.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mirolix.jadida2016.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mirolix.jadida2016.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mirolix.jadida2016.extra.AUTOPLAY", false);
            startDownload(url, overwrite, autoplay);
        } else if (action.equals("com.mirolix.jadida2016.AudioCache.action.DELETE")) {
            String file = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
            deleteCachedFile(file);
        }
        // the system does not restart this service by itself after killing it
        return Service.START_NOT_STICKY;
    }

    /**
     * Handles the saver's replies for the file in savingFile. On success, cancel or error it
     * relays the outcome, clears the save state and starts loading queuedFile, so a file switch
     * goes ahead even if the save fails.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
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

    /**
     * Handles the loader's replies for the file in loadingFile. Only LOADED changes what the
     * service serves: it records loadedFile, swaps in the map from the extra and attaches a new
     * ServiceCacheListener, because the old listener was set on the previous object. CANCELLED and
     * ERROR keep the previous cache and loadedFile.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mirolix.jadida2016.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
                // pick up only those broadcasts which reference the file we are currently trying to load
                if (filename != null && filename.equals(service.loadingFile)) {
                    service.loadedFile = filename;
                    service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mirolix.jadida2016.extra.AUDIO_CACHE");
                    if (filename.equals(service.queuedFile)) {
                        service.queuedFile = "";
                    }
                    service.cache.setListener(new ServiceCacheListener(service));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFile = "";
                    return;
                }
            } else
            if ("com.mirolix.jadida2016.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFile = "";
                    return;
                }
            } else
            if ("com.mirolix.jadida2016.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mirolix.jadida2016.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                    return;
                }
            }
        }
    }

    /**
     * Applies FileDownloader progress to cache entries and broadcasts it again; replies for URLs
     * the cache does not contain are dropped.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mirolix.jadida2016.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
                if (url != null && url.length() > 0 && service.cache.contains(url)) {
                    String toPath = intent.getStringExtra("com.mirolix.jadida2016.extra.TO_PATH");
                    // The status moves to DOWNLOADING before the relay, so anyone reacting to the
                    // broadcast reads the new status.
                    service.cache.setStatus(url, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(url, toPath);
                }
            }
            if ("com.mirolix.jadida2016.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
                if (url != null && url.length() > 0 && service.cache.contains(url)) {
                    String toPath = intent.getStringExtra("com.mirolix.jadida2016.extra.TO_PATH");
                    // The downloaded flag and the DOWNLOADED status are both set before
                    // broadcastDownloaded, so listeners see the updated entry.
                    service.cache.setDownloaded(url, true);
                    service.cache.setStatus(url, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mirolix.jadida2016.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(url, toPath, autoplay);
                }
            } else
            if ("com.mirolix.jadida2016.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
                if (url != null && url.length() > 0 && service.cache.contains(url)) {
                    // A cancel only changes the status; this service sends no broadcast of its own
                    // for it.
                    service.cache.setStatus(url, CacheStatus.CANCELLED);
                }
            } else
            if ("com.mirolix.jadida2016.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mirolix.jadida2016.extra.FROM_URI");
                if (url != null && url.length() > 0 && service.cache.contains(url)) {
                    // With a non-empty message, the message goes out through broadcastFileError;
                    // otherwise the generic error broadcast is sent.
                    service.cache.setStatus(url, CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.mirolix.jadida2016.extra.ERROR_MESSAGE");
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
}
