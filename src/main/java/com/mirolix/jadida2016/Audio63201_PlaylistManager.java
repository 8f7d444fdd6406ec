/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * choosing the job from the incoming intent's action string and reporting each outcome as a
 * broadcast. The result of a successful load or expand is kept in a static playlist slot, and the
 * EXPAND and SAVE jobs work on whatever that slot holds. Every job writes its progress as a status
 * name into private shared preferences, which the static helpers read back so other components can
 * check whether work is under way. A CANCEL intent is caught on the main thread in onStartCommand,
 * which raises a flag and cancels the live file job or expander.
 */
package com.mirolix.jadida2016;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63201_PlaylistManager extends IntentService {

    /**
     * The string passed to IntentService names its worker thread.
     */
    public Audio63201_PlaylistManager() {
        super("Audio63201_PlaylistManager");
    }

    /**
     * Shared by every instance in the process; LOAD and EXPAND replace it only on success, so a
     * failed job leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio63201_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored yet; the preference file name must match the
     * one used in setStatus, since the value read here is the enum name written there.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = context.getSharedPreferences("com.mirolix.jadida2016.Audio63201.PlaylistManager", MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            if (playlistManagerPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING is grouped with EXPANDING because an expand may end in a save within the same job.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides use them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the read or write job that ran last, so a cancel or onDestroy can mark it CANCELLED
     * while it is in progress.
     */
    private volatile PlaylistFile fileStore;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelRequested;

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is fresh
     * enough, otherwise null. A cancelled or failed read leaves status as the caller set it,
     * LOADING on the LOAD path.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileStore = new PlaylistFile();
        if (fileStore != null) {
            try {
                // Taken before the read so that time spent reading does not count toward the
                // file's age.
                final long nowTimestamp = System.currentTimeMillis();
                fileStore.readFrom(this, filename);
                if (!(fileStore.isCancelled())) {
                    if (!(fileStore.isFailed())) {
                        final long fileAge = nowTimestamp - fileStore.timestampMillis;
                        // A non-positive max age turns the check off; a negative age means the
                        // stored timestamp is later than now and is also STALE. With the default
                        // 86,400,000 ms, a file stamped 25 hours ago has age 90,000,000 and gives
                        // STALE with no playlist.
                        if ((maxAgeMillisecs > 0) &&
                                ((fileAge < 0) ||
                                        (fileAge > maxAgeMillisecs))) {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            playlist = fileStore.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the field and the preference in step; commit updates the shared preferences before
     * returning, so readStatus called afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences playlistManagerPrefs = getSharedPreferences("com.mirolix.jadida2016.Audio63201.PlaylistManager", MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mirolix.jadida2016.Audio63201.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A file job is left alone while status is SAVING so a write is not cut off midway; any other
     * running or pending file job and a live expander are cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
                (fileStore != null)) {
            if ((fileStore.isRunning()) ||
                    (fileStore.isPending())) {
                fileStore.state = JobState.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.isRunning()) ||
                    (expander.isPending())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Intents arrive here on the worker thread one at a time, in order; a CANCEL does nothing here
     * because onStartCommand already applied it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mirolix.jadida2016.Audio63201.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME");
                // The default max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra("com.mirolix.jadida2016.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and CANCELLED_LOADING is reported instead.
                    if ((cancelRequested) ||
                            ((fileStore != null) && (fileStore.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mirolix.jadida2016.Audio63201.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored in the static slot before broadcasting, so receivers fetch it
                            // with getCurrentPlaylist; the broadcast carries only the filename.
                            currentPlaylist = loadedPlaylist;
                            resultIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(resultIntent);
                        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a failed read
                        // without an exception, where status is still LOADING.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.mirolix.jadida2016.Audio63201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    }
                }
            }
            else if ("com.mirolix.jadida2016.Audio63201.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistID = null;
                if (playlist != null) {
                    playlistID = playlist.getId();
                    final int filesResource = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResource = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResource = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResource = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the flag set the later save
                    // reports ERROR_SAVING instead of writing.
                    boolean saveAfterExpanding = (!("".equals(filename))) &&
                            (intent.getBooleanExtra("com.mirolix.jadida2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Only a cancel that arrived before this point stops the job here; one
                    // arriving during the build is caught through the expander's cancelled state
                    // below.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResource);
                                final String[] titles = res.getStringArray(titlesResource);
                                final String[] descriptions = res.getStringArray(descriptionsResource);
                                final String[] trackTypes = res.getStringArray(trackTypesResource);

                                expandedPlaylist = expander.setDescription(playlist.getDescription())
                                        .setCategory(playlist.getCategory())
                                        .setCreated(playlist.getCreated())
                                        .setTags(playlist.getTags())
                                        .setTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mirolix.jadida2016.Audio63201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(resultIntent);
                        }
                        // The save runs in the same job after the EXPANDED broadcast, moving
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mirolix.jadida2016.Audio63201.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static slot holds; if nothing has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mirolix.jadida2016.Audio63201.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Rejects a null playlist and a null or empty filename before creating a file job; on a
     * successful write it sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) ||
                (filename == null) ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so a cancel can mark it, though onDestroy spares it while
            // status is SAVING.
            fileStore = new PlaylistFile(playlist);
            if (fileStore != null) {
                try {
                    fileStore.writeTo(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.mirolix.jadida2016.Audio63201.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(resultIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, which lets
     * a CANCEL reach a job that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.mirolix.jadida2016.Audio63201.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelRequested = true;
            if (fileStore != null) {
                fileStore.state = JobState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, so onDestroy runs and cancels any remaining file job or expander.
            stopSelf();
        }
        // The intent still goes to the superclass, so even a CANCEL is queued for onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
