/*
 * Holds one playlist's fields and tracks. The constructor is package-private, so only code in this
 * package, such as PlaylistExpander and PlaylistFile, creates one.
 */
package com.mirolix.jadida2016;

import java.util.List;

/**
 * A playlist and its tracks. Made by PlaylistExpander or read back by PlaylistFile.
 */
public class Playlist {

    /**
     * One track: its file name, title, description and type code.
     */
    public static class Track {
        /**
         * Any of these may be null when the track was read from a file whose track object lacks
         * the key.
         */
        public final String file;
        public final String title;
        public final String description;
        public final String typeCode;

        public Track(String file, String title, String description, String typeCode) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.typeCode = typeCode;
        }
    }

    private final String id;
    private final String title;
    private final String description;
    private final String category;
    private final long created;
    private final String[] tags;
    private final List<Track> tracks;

    Playlist(String id, String title, String description, String category, long created, String[] tags,
             List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.category = category;
        this.created = created;
        // The tags array and tracks list are kept as given, not copied, so later changes by the
        // caller show through the getters.
        this.tags = tags;
        this.tracks = tracks;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    /**
     * When the playlist was made, in milliseconds since the epoch.
     */
    public long getCreated() {
        return created;
    }

    public String[] getTags() {
        // Returns the stored array itself, so writing into it changes this playlist.
        return tags;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
