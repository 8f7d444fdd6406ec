/*
 * Runs one set of tests against seven IntentService classes named Audio<number>_PlaylistManager,
 * each found by reflection from its number. Actions and broadcasts use that class's own prefix,
 * while extras share one fixed prefix. Each manager keeps its playlist in static state behind
 * static getters and setters, whose names differ between classes, so call and setPlaylist try each
 * name. Each test seeds the playlist with sample(), drives intents through run, and then checks
 * three things: the broadcast actions and their STATUS extras, the files written to private
 * storage, and the stored status.
 */
package com.mirolix.jadida2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Every job of the seven playlist managers, each through its own action prefix and static calls.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.mirolix.jadida2016.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each number picks one manager class and its action prefix.
        return Arrays.asList(new Object[][]{{"63148"}, {"63149"}, {"63153"}, {"63156"}, {"63158"}, {"63193"}, {"63201"}});
    }

    private final String number;
    private final String prefix;
    private final Class<? extends IntentService> manager;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String number) throws ClassNotFoundException {
        this.number = number;
        this.prefix = "com.mirolix.jadida2016.Audio" + number + ".PlaylistManager.";
        // Class.forName gives an unchecked Class; a class that is not an IntentService fails only
        // later, when built.
        this.manager = (Class<? extends IntentService>) Class.forName("com.mirolix.jadida2016.Audio" + number + "_PlaylistManager");
    }

    /** Calls the manager's own static method, under whichever of the names it has. */
    private Object call(Object argument, String... names) throws Exception {
        // The first declared method with one of the names is used. With a null argument and no
        // parameters it is called bare; otherwise the argument is passed.
        for (Method method : manager.getDeclaredMethods()) {
            if (Arrays.asList(names).contains(method.getName())) {
                return argument == null && method.getParameterCount() == 0 ? method.invoke(null) : method.invoke(null, argument);
            }
        }
        throw new NoSuchMethodException(Arrays.toString(names));
    }

    /**
     * Tries setCurrentPlaylist first, then setPlaylist; passing null clears the static playlist.
     */
    private void setPlaylist(Playlist playlist) throws Exception {
        Method setter;
        try {
            setter = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        } catch (NoSuchMethodException e) {
            setter = manager.getDeclaredMethod("setPlaylist", Playlist.class);
        }
        setter.invoke(null, playlist);
    }

    private Playlist playlist() throws Exception {
        return (Playlist) call(null, "getCurrentPlaylist", "getPlaylist");
    }

    private PlaylistStatus status() throws Exception {
        // Status is read with the application as the Context.
        return (PlaylistStatus) call(Host.app(), "getStatus", "readStatus");
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action);
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(int titles) {
        // Files, descriptions and track types come from fixed arrays, titles from the caller, so a
        // mismatched titles array makes the expand fail. Saving is on and targets expanded.json.
        return intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Handles one intent on a new instance, as the worker thread would, and returns the broadcasts. */
    private List<String> run(Intent intent) {
        // The static playlist carries over between runs, and the returned list holds every
        // broadcast of the test so far, not only this run's.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        Host.idle();
        return Host.actions();
    }

    private Intent last(String broadcast) {
        return Host.lastBroadcast(prefix + "broadcast." + broadcast);
    }

    private static Playlist sample() {
        // A fixed created time and tags, so the load round trip below can compare them exactly.
        return new PlaylistExpander("pl-1", "Morning").setDescription("Songs for the morning")
                .setCategory("music").setCreated(1700000000000L).setTags(new String[]{"calm", "news"}).build();
    }

    @Before
    public void setUp() throws Exception {
        setPlaylist(sample());
    }

    @Test
    public void expandAddsTheResourceTracksAndSaves() throws Exception {
        // Exactly two broadcasts, EXPANDED then SAVED, in that order.
        assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"),
                run(expand(R.array.playlist_titles)));
        Playlist expanded = playlist();
        assertEquals("pl-1", expanded.getId());
        // Three tracks after expanding; index 1 takes the second entry of the file and title
        // arrays.
        assertEquals(3, expanded.getTracks().size());
        assertEquals("track2.mp3", expanded.getTracks().get(1).file);
        assertEquals("Track 2", expanded.getTracks().get(1).title);

        PlaylistFile file = new PlaylistFile();
        // Reads the written file with PlaylistFile directly, to show the save reached storage and
        // not just memory.
        file.readFrom(Host.app(), "expanded.json");
        assertEquals(3, file.toPlaylist(Host.app()).getTracks().size());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void loadGivesBackTheSavedPlaylistOrSaysWhyNot() throws Exception {
        run(expand(R.array.playlist_titles));
        Playlist saved = playlist();
        // Clearing the static playlist makes LOAD prove it read the file.
        setPlaylist(null);

        run(intent("LOAD", "expanded.json"));
        assertEquals("expanded.json", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        Playlist loaded = playlist();
        assertEquals(saved.getId(), loaded.getId());
        assertEquals(saved.getTitle(), loaded.getTitle());
        assertEquals(saved.getDescription(), loaded.getDescription());
        assertEquals(saved.getCategory(), loaded.getCategory());
        assertEquals(saved.getCreated(), loaded.getCreated());
        assertArrayEquals(saved.getTags(), loaded.getTags());
        for (int i = 0; i < 3; i++) {
            Playlist.Track a = saved.getTracks().get(i);
            Playlist.Track b = loaded.getTracks().get(i);
            assertEquals(Arrays.asList(a.file, a.title, a.description, a.typeCode),
                    Arrays.asList(b.file, b.title, b.description, b.typeCode));
        }

        // Sleeping 5 ms makes the file written above surely older than the 1 ms limit, so the load
        // reports STALE.
        Thread.sleep(5);
        run(intent("LOAD", "expanded.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A missing file answers NOT_FOUND on PLAYLIST_NOT_LOADED, but a LOAD with no file name at
        // all is sent on ERROR.
        run(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        run(intent("LOAD", null));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadableFileIsNotLoaded() throws Exception {
        try (java.io.OutputStream out = Host.app().openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Truncated JSON written straight into private files.
            out.write("{\"id\": ".getBytes());
        }
        run(intent("LOAD", "broken.json"));
        // A file that cannot be parsed answers ERROR_LOADING on PLAYLIST_NOT_LOADED, not on ERROR.
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails() throws Exception {
        // With the sample playlist, SAVE sends only PLAYLIST_SAVED and creates the file in private
        // storage.
        assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_SAVED"), run(intent("SAVE", "copy.json")));
        assertTrue(Host.app().getFileStreamPath("copy.json").exists());

        setPlaylist(null);
        // With no playlist, SAVE fails with ERROR_SAVING and leaves no file behind.
        run(intent("SAVE", "none.json"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Host.app().getFileStreamPath("none.json").exists());
    }

    @Test
    public void expandFailsWithoutPlaylistOrWithUnevenArrays() throws Exception {
        // Titles from android.R.array.phoneTypes do not line up with the app's other arrays. The
        // ERROR carries the playlist id, and nothing is saved.
        run(expand(android.R.array.phoneTypes));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("pl-1", last("ERROR").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertFalse(Host.app().getFileStreamPath("expanded.json").exists());

        setPlaylist(null);
        run(expand(R.array.playlist_titles));
        // Two broadcasts in all, one per failed expand, so an expand with no playlist sends only
        // ERROR and leaves the playlist null.
        assertEquals(2, Host.actions().size());
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(playlist());
    }

    @Test
    public void cancelEndsLaterWorkAndStatusCallsReadTheStore() throws Exception {
        run(intent("SAVE", "saved.json"));
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager, intent("LOAD", "saved.json")).create();
        // CANCEL reaches the instance through onStartCommand before the queued LOAD is handled.
        // The LOAD then ends with an ERROR carrying CANCELLED_LOADING, which is also the stored
        // status.
        controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
        controller.handleIntent();
        Host.idle();
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // Counts the broadcasts so far, so only the ones from the next call are compared.
        int sent = Host.actions().size();
        // Calling onHandleIntent on the same instance by reflection shows the cancel still holds
        // for later work. The expand sends only ERROR and leaves CANCELLED_EXPANDING.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), expand(R.array.playlist_titles));
        Host.idle();
        assertEquals(Arrays.asList(prefix + "broadcast.ERROR"), Host.actions().subList(sent, Host.actions().size()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // Writes LOADING straight into the preferences file named by the prefix without its
        // trailing dot. The status calls then answer from that store, whatever Context wraps it:
        // only isLoadingOrExpanding is true.
        ContextWrapper context = new ContextWrapper(Host.app());
        context.getSharedPreferences("com.mirolix.jadida2016.Audio" + number + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        assertEquals(PlaylistStatus.LOADING, call(context, "getStatus", "readStatus"));
        assertEquals(true, call(context, "isLoadingOrExpanding"));
        assertEquals(false, call(context, "isExpanding"));
        assertEquals(false, call(context, "isSavingOrExpanding"));
    }
}
