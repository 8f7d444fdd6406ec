/*
 * Runs playlist jobs on a background worker, one per intent. LOAD reads a saved playlist file and
 * checks its age. EXPAND rebuilds the current playlist from four string-array resources. SAVE
 * writes the current playlist to a file. Each step goes through setStatus, which keeps the status
 * in a field and in private shared preferences, so the static query methods can report it outside
 * the service. The playlist lives in a static field that LOAD and EXPAND replace on success and
 * EXPAND and SAVE start from. Results go out as broadcasts, and a CANCEL intent sets flags that
 * the running job checks before and after its work.
 */
package com.mirolix.jadida2016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService passes each intent to onHandleIntent on a single worker thread, one after another,
 * while onStartCommand and onDestroy run on the main thread; the volatile fields are the ones both
 * threads touch.
 */
public class Audio63148_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives one service instance while the process lives; it stays null until a
     * LOAD or EXPAND succeeds, and EXPAND and SAVE work on whatever was stored last.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value given to setStatus; error broadcasts and PLAYLIST_NOT_LOADED send its
     * name, and onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save, so it refers to the latest file job, which onStartCommand
     * and onDestroy cancel by setting its state.
     */
    private volatile PlaylistFile playlistStore; // for load and save operations
    /**
     * Assigned only by EXPAND and kept afterwards, which is why the LOAD cancel check also looks
     * at it.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND on the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio63148_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio63148_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the stored
     * timestamp is within the limit; every other outcome returns null, with the status telling
     * why. A cancelled or failed read that throws nothing leaves the status at the LOADING set by
     * the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new PlaylistFile();
        if (playlistStore != null) {
            try {
                // The clock is read before the file, so time spent reading does not count toward
                // the age.
                long nowMillis = System.currentTimeMillis();
                playlistStore.readFrom(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: with the default limit of 86400000 ms (24 hours) and a timestamp
                    // 90000000 ms old, the age exceeds the limit, so the status is STALE and null
                    // is returned; a future timestamp gives a negative age and is STALE too unless
                    // the limit is non-positive.
                    long ageMillis = nowMillis - playlistStore.timestampMillis;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This handler must come before the IOException one because FileNotFoundException
                // is its subclass; a missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus, so other components can poll a job without binding to
     * the service; with nothing stored it returns UNKNOWN. The stored text goes through valueOf,
     * which throws IllegalArgumentException unless it names a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mirolix.jadida2016.Audio63148.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a playlist and a non-empty filename, otherwise it reports ERROR_SAVING at once. A
     * write moves the status from SAVING to SAVED and sends PLAYLIST_SAVED with the filename; an
     * IOException from writeTo gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write so that onDestroy leaves this file job running.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new PlaylistFile(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.writeTo(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction("com.mirolix.jadida2016.Audio63148.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(saved);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() stores the value before returning, so getStatus called right afterwards sees the
     * new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // the status is also persisted so that it can be queried from outside the service
        SharedPreferences prefs = getSharedPreferences("com.mirolix.jadida2016.Audio63148.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("STATUS", status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the status field, so the failing status must be set first;
     * filename and playlist id are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String id) {
        Intent error = new Intent();
        error.setAction("com.mirolix.jadida2016.Audio63148.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            error.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(error);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These queries read the persisted status, so they report only the latest job and return false
     * once it has moved on to a result such as FRESH or SAVED.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // don't interrupt the save operation
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = JobState.CANCELLED;
            }
        }
        // Unlike the file job, the expander is cancelled whatever the status, provided it is
        // pending or running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Playlist playlist;
        String action = intent.getAction();
        if ("com.mirolix.jadida2016.Audio63148.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so that isLoadingOrExpanding reports the job while the file
            // is being read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day in milliseconds; a caller passing 0 or less
            // turns the age check off.
            long maxAgeMillis = intent.getLongExtra("com.mirolix.jadida2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel can arrive from onStartCommand during the read, so all three cancel
                // sources are checked afterwards; any of them yields CANCELLED_LOADING, even when
                // a playlist was read.
                if ( ! cancelled
                        && ! (playlistStore != null && playlistStore.isCancelled())
                        && ! (playlistExpander != null && playlistExpander.isCancelled())
                        ) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mirolix.jadida2016.Audio63148.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver calling getCurrentPlaylist gets
                            // the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast); // broadcast to receivers of PLAYLIST_LOADED
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mirolix.jadida2016.Audio63148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the read reported failure without throwing.
                        broadcast.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast); // broadcast to receivers of PLAYLIST_NOT_LOADED
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else if ("com.mirolix.jadida2016.Audio63148.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = null;
            Playlist initializedPlaylist = getCurrentPlaylist();
            // Expansion builds on the current playlist; with none stored the job ends with
            // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
            if (initializedPlaylist != null) {
                String playlistId = initializedPlaylist.getId();
                // Each id defaults to 0 and must name a string-array resource, because
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME");
                // A missing filename passes the empty-string test, so with the flag set
                // savePlaylist still runs and reports ERROR_SAVING; only an empty filename turns
                // saving off.
                boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.mirolix.jadida2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // check cancel right before starting the work:
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initializedPlaylist.getId());
                    return;
                } else {
                    if (initializedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Id, title, description, category, creation time and tags are taken
                            // from the current playlist; only the tracks come from the four
                            // resource arrays, passed in this order.
                            playlistExpander = new PlaylistExpander(initializedPlaylist.getId(), initializedPlaylist.getTitle());
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeCodes = res.getStringArray(trackTypesResId);
                                playlist = playlistExpander
                                        .setDescription(initializedPlaylist.getDescription())
                                        .setCategory(initializedPlaylist.getCategory())
                                        .setCreated(initializedPlaylist.getCreated())
                                        .setTags(initializedPlaylist.getTags())
                                        .setTracks(files, titles, descriptions, trackTypeCodes)
                                        .build();
                            }
                        }
                    }
                }
                // check cancel again, now that the work is done:
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Only the expander's own cancel flag is checked here; a cancel that reached
                    // it during the build ends the job as CANCELLED_EXPANDING, using the id read
                    // before the work started.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        // EXPANDED is set and the playlist published before any save, so a later
                        // save failure changes the status to ERROR_SAVING without undoing the
                        // expansion.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mirolix.jadida2016.Audio63148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVING, then SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mirolix.jadida2016.Audio63148.PlaylistManager.action.SAVE".equals(action)) {
            // With no current playlist or no filename, savePlaylist turns this into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME");
            savePlaylist(getCurrentPlaylist(), filename);
        } else if ("com.mirolix.jadida2016.Audio63148.PlaylistManager.action.CANCEL".equals(action)) {
            // do nothing: cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * CANCEL reaches a job that is already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.mirolix.jadida2016.Audio63148.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag and both jobs are marked before stopSelf, which leads to onDestroy; the
                // intent still goes to super and is queued, where onHandleIntent ignores it.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = JobState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
