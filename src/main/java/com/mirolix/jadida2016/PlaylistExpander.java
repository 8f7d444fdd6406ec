/*
 * Collects playlist fields through chained setters. build then checks the four track arrays, pairs
 * them by index into Track objects and returns a Playlist. The volatile state moves from PENDING
 * to RUNNING and then to FINISHED or FAILED. cancel sets CANCELLED, which build checks before it
 * starts and between tracks.
 */
package com.mirolix.jadida2016;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist from its fields and four parallel arrays of track fields. cancel() may be
 * called from another thread while build() runs.
 */
public class PlaylistExpander {

    private final String id;
    private final String title;
    private String description;
    private String category;
    private long created;
    /**
     * Because of these empty defaults, building without setTracks or setTags gives a playlist with
     * no tracks or tags rather than failing.
     */
    private String[] tags = new String[0];
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] typeCodes = new String[0];
    private volatile JobState state = JobState.PENDING;

    public PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander setCategory(String category) {
        this.category = category;
        return this;
    }

    public PlaylistExpander setCreated(long created) {
        this.created = created;
        return this;
    }

    public PlaylistExpander setTags(String[] tags) {
        this.tags = tags;
        return this;
    }

    /**
     * The four arrays are matched by index, so element i of each forms track i. Their lengths are
     * checked only in build.
     */
    public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] typeCodes) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.typeCodes = typeCodes;
        return this;
    }

    /**
     * Returns null when cancelled, before or during the build, or when the track arrays differ in
     * length (the state is then FAILED).
     */
    public Playlist build() {
        if (state == JobState.CANCELLED) {
            return null;
        }
        state = JobState.RUNNING;
        int count = files.length;
        // files.length sets the count. With three files and two titles, the build fails rather
        // than reading past the end of the titles array.
        if (titles.length != count || descriptions.length != count || typeCodes.length != count) {
            state = JobState.FAILED;
            return null;
        }
        List<Playlist.Track> tracks = new ArrayList<>();
        for (int i = 0; i < count && state != JobState.CANCELLED; i++) {
            tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], typeCodes[i]));
        }
        // Checked again after the loop, because a cancel during the loop leaves a partial list
        // that must not be returned.
        if (state == JobState.CANCELLED) {
            return null;
        }
        state = JobState.FINISHED;
        return new Playlist(id, title, description, category, created, tags, tracks);
    }

    public void cancel() {
        // Cancellation is permanent: every later build returns null at once.
        state = JobState.CANCELLED;
    }

    public boolean isPending() {
        return state == JobState.PENDING;
    }

    public boolean isRunning() {
        return state == JobState.RUNNING;
    }

    public boolean isCancelled() {
        return state == JobState.CANCELLED;
    }
}
