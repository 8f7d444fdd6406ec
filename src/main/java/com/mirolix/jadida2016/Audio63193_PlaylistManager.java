/*
 * Loads, expands and saves a single shared playlist on an IntentService worker thread, choosing
 * work by the LOAD, EXPAND or SAVE action and announcing each outcome with a broadcast under this
 * class's own action prefix. Progress goes through setStatus, which sets a field and persists the
 * value in this class's private SharedPreferences file, so static checks like getStatus and
 * isSavingOrExpanding work from any context. The playlist lives in a static field, so EXPAND and
 * SAVE depend on an earlier successful LOAD or EXPAND, or on setPlaylist, having stored one.
 * CANCEL is acted on in onStartCommand before the worker queue: it raises the cancelled flag,
 * cancels the current file job and expander, and stops the service.
 */
package com.mirolix.jadida2016;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handle all things playlist-related.
 * <p/>
 */
public class Audio63193_PlaylistManager extends IntentService {
    /**
     * Static, so every instance and outside callers see the same playlist; it changes only on a
     * successful LOAD or EXPAND, or through setPlaylist.
     */
    private static Playlist playlist;
    /**
     * Last status set here; error and not-loaded broadcasts report it, and onDestroy skips
     * cancelling the file job while it is SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so the main thread, in onStartCommand and onDestroy, sees the expander and file job
     * the worker thread last assigned.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistFile ioMgr;
    /**
     * Never reset after CANCEL sets it, so this instance reports every later LOAD or EXPAND as
     * cancelled.
     */
    private volatile boolean cancelled;

    public Audio63193_PlaylistManager() { super("Audio63193_PlaylistManager"); }

    static Playlist getPlaylist() { return playlist; }

    /**
     * Yields null for a cancelled or failed read, a missing or unreadable file, or an out-of-date
     * file; e.g. maxAgeMS 86,400,000 and a file stamped 25 hours ago gives age 90,000,000, which
     * exceeds the limit and sets STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist pl = null;
        ioMgr = new PlaylistFile();
        if (ioMgr != null) {
            try {
                // Taking the time before the read keeps read duration out of the computed age.
                long ts = System.currentTimeMillis();
                ioMgr.readFrom(this, filename);
                // No status is set on this path, leaving LOADING from onHandleIntent.
                if (ioMgr.isCancelled() || ioMgr.isFailed()) {
                    return pl;
                }
                // A future timestamp gives a negative age and is STALE; a maxAgeMS of zero or less
                // skips the age test entirely.
                long age = ts - ioMgr.timestampMillis;
                if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {
                    pl = ioMgr.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException
                // extends IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the stored status instead of an instance field, so any context can query it; UNKNOWN
     * is returned when nothing was stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus sts = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.mirolix.jadida2016.Audio63193.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            sts = PlaylistStatus.valueOf(statusString);
        }
        return sts;
    }

    static void setPlaylist(Playlist pl) { playlist = pl; }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes via
     * a new PlaylistFile and ends in SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if
     * writeTo throws.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            ioMgr = new PlaylistFile(pl);
            if (ioMgr == null) {
                return;
            }
            try {
                ioMgr.writeTo(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mirolix.jadida2016.Audio63193.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory and persisted status in step for this thread and for getStatus readers.
     */
    private void setStatus(PlaylistStatus sts) {
        status = sts;
        SharedPreferences sp = getSharedPreferences("com.mirolix.jadida2016.Audio63193.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", sts.name());
                // The synchronous commit() stores the status before the following broadcast is
                // sent, so receivers reading getStatus get the new value.
                editor.commit();
            }
        }
    }

    /**
     * Takes the STATUS extra from the field, so the failure status must be set first; filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mirolix.jadida2016.Audio63193.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus sts = getStatus(ctx);
        return sts == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus sts = getStatus(ctx);
        return sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus sts = getStatus(ctx);
        return sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING;
    }

    /**
     * Only the inherited IntentService startup runs here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel the file job unless a save is in progress; always cancel the expander
        if (status != PlaylistStatus.SAVING && ioMgr != null && (ioMgr.isPending() || ioMgr.isRunning())) {
            ioMgr.state = JobState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the IntentService worker thread for one queued intent at a time, so loads, expands
     * and saves in this instance run in sequence.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();
            if ("com.mirolix.jadida2016.Audio63193.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before validation so status queries report loading throughout the read.
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME");
                // One day, 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int without overflow,
                // applies when the extra is absent.
                long maxAgeMS = workIntent.getLongExtra("com.mirolix.jadida2016.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMS);
                    // Checked ahead of the null result so a cancelled read is reported as
                    // CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
                    if (cancelled
                            || (ioMgr != null && ioMgr.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl == null) {
                        // The STATUS extra explains the empty result: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the file job failed quietly.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mirolix.jadida2016.Audio63193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mirolix.jadida2016.Audio63193.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = pl;
                            broadcastIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.mirolix.jadida2016.Audio63193.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Shadows the static field; the assignment after expanding names the class to
                // write the static.
                Playlist playlist = getPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.getId();
                    // Each missing id extra becomes 0, and getStringArray throws
                    // Resources.NotFoundException for 0, so all four ids are required.
                    int filesId = workIntent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = workIntent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = workIntent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = workIntent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Null filenames pass this test; savePlaylist later turns them into
                    // ERROR_SAVING.
                    if (!"".equals(filename) && workIntent.getBooleanExtra("com.mirolix.jadida2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist pl = null;
                    // Cancellation is checked before any resource lookup or build work starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Assigned to the field before the build so CANCEL or onDestroy can
                            // reach it mid-build.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] tracktypes = r.getStringArray(trackTypesId);
                                // Takes description, category, creation time and tags from the
                                // current playlist plus tracks from the four arrays; a null build
                                // result becomes ERROR_EXPANDING.
                                pl = expander.setDescription(playlist.getDescription())
                                        .setCategory(playlist.getCategory())
                                        .setCreated(playlist.getCreated())
                                        .setTags(playlist.getTags())
                                        .setTracks(files, titles, descriptions, tracktypes)
                                        .build();
                            }
                        }
                    }
                    // Ordered before the null check so a cancelled build reports
                    // CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mirolix.jadida2016.Audio63193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio63193_PlaylistManager.playlist = pl;
                            broadcastIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.PLAYLIST_ID", pl.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast; status then moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    }
                }
            } else if ("com.mirolix.jadida2016.Audio63193.PlaylistManager.action.SAVE".equals(action)) {
                // Set again inside savePlaylist; with no stored playlist the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = workIntent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME");
                savePlaylist(getPlaylist(), filename);
            } else if ("com.mirolix.jadida2016.Audio63193.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Main-thread entry for each start request, so CANCEL acts at once instead of waiting behind
     * queued work; super still queues the intent, which reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mirolix.jadida2016.Audio63193.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (ioMgr != null) {
                ioMgr.state = JobState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() requests that the service stop, which in turn leads to onDestroy.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
