/*
 * Converts a Playlist to and from one JSON object in a private app file. writeTo stores timestamp,
 * id, title, description, category, created, tags and tracks, each track with file, title,
 * description and typeCode. readFrom expects the same keys, so the two methods must change
 * together. Both move state to RUNNING and then to FINISHED or FAILED, and both turn JSON errors
 * into IOException so callers handle one exception type. readFrom polls state between lines.
 */
package com.mirolix.jadida2016;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a playlist as JSON in one of the app's private files, stamped with the time it
 * was written. state may be set to CANCELLED from another thread, which stops a read.
 */
public class PlaylistFile {

    /**
     * Public and volatile so another thread can set CANCELLED, and the reading thread sees it at
     * its next line.
     */
    public volatile JobState state = JobState.PENDING;
    /**
     * When the file was written, in milliseconds since the epoch; set by readFrom and writeTo.
     */
    public long timestampMillis;
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException when the file is missing and IOException when it cannot be read
     * or parsed. Returns early, with state CANCELLED, when cancelled.
     */
    public void readFrom(Context context, String name) throws IOException {
        // A file that is already cancelled is never opened.
        if (state == JobState.CANCELLED) {
            return;
        }
        state = JobState.RUNNING;
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (state == JobState.CANCELLED) {
                    // Returning here closes the reader and leaves state as CANCELLED, with the
                    // playlist and timestamp unchanged.
                    return;
                }
                // The line breaks are put back so the parser sees the text as it was written.
                text.append(line).append('\n');
            }
            JSONObject json = new JSONObject(text.toString());
            List<Playlist.Track> tracks = new ArrayList<>();
            // tracks, tags, created and timestamp are required, so a missing one throws
            // JSONException; the text fields fall back to null.
            JSONArray trackArray = json.getJSONArray("tracks");
            for (int i = 0; i < trackArray.length(); i++) {
                JSONObject track = trackArray.getJSONObject(i);
                tracks.add(new Playlist.Track(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("typeCode", null)));
            }
            JSONArray tagArray = json.getJSONArray("tags");
            String[] tags = new String[tagArray.length()];
            for (int i = 0; i < tags.length; i++) {
                tags[i] = tagArray.getString(i);
            }
            playlist = new Playlist(json.optString("id", null), json.optString("title", null),
                    json.optString("description", null), json.optString("category", null),
                    json.getLong("created"), tags, tracks);
            timestampMillis = json.getLong("timestamp");
        } catch (IOException e) {
            state = JobState.FAILED;
            throw e;
        } catch (JSONException e) {
            state = JobState.FAILED;
            throw new IOException("Unreadable playlist file " + name, e);
        }
        // Reached only when the whole file parsed; the early return for a cancel skips it.
        state = JobState.FINISHED;
    }

    /**
     * The playlist this file was made with, or the one the last read gave.
     */
    public Playlist toPlaylist(Context context) {
        // context is not used, and no file is read here.
        return playlist;
    }

    /**
     * Writes the playlist with the current time as its timestamp.
     */
    public void writeTo(Context context, String name) throws IOException {
        state = JobState.RUNNING;
        // MODE_PRIVATE overwrites the file, and the JSON is written in one piece at the end.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE),
                StandardCharsets.UTF_8)) {
            JSONArray tracks = new JSONArray();
            for (Playlist.Track track : playlist.getTracks()) {
                // JSONObject.put with a null value removes the key, so a null field is left out
                // and reads back as null through optString.
                tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("typeCode", track.typeCode));
            }
            JSONArray tags = new JSONArray();
            for (String tag : playlist.getTags()) {
                tags.put(tag);
            }
            // The timestamp is the time of writing, kept apart from the playlist's own created
            // value.
            timestampMillis = System.currentTimeMillis();
            JSONObject json = new JSONObject().put("timestamp", timestampMillis)
                    .put("id", playlist.getId()).put("title", playlist.getTitle())
                    .put("description", playlist.getDescription()).put("category", playlist.getCategory())
                    .put("created", playlist.getCreated()).put("tags", tags).put("tracks", tracks);
            // toString(2) indents by two spaces; readFrom accepts any layout.
            writer.write(json.toString(2));
        } catch (IOException e) {
            state = JobState.FAILED;
            throw e;
        } catch (JSONException e) {
            state = JobState.FAILED;
            throw new IOException("Cannot write playlist file " + name, e);
        }
        state = JobState.FINISHED;
    }

    public boolean isPending() {
        return state == JobState.PENDING;
    }

    public boolean isRunning() {
        return state == JobState.RUNNING;
    }

    public boolean isFailed() {
        return state == JobState.FAILED;
    }

    public boolean isCancelled() {
        return state == JobState.CANCELLED;
    }
}
