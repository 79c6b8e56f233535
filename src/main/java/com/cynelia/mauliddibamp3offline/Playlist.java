package com.cynelia.mauliddibamp3offline;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes, and the player state
 * it was last seen in.
 */
public class Playlist {

    public enum Type {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a user's next; TRACK_ENDED is the player moving on by itself.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    public String coverArt;
    /**
     * Folder that asset uris are relative to; null when they are full asset paths.
     */
    public String folder;
    public String path;
    public Type type;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public Builder.State state;
    public long timestamp;
    public List<AudioItem> items;
    /**
     * Play order when shuffling: each index of items exactly once.
     */
    public List<Integer> shuffledItems;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        category = builder.category;
        coverArt = builder.coverArt;
        folder = builder.folder;
        path = builder.path;
        type = builder.type != null ? builder.type : Type.AUTOMATIC;
        shuffleMode = builder.shuffleMode != null ? builder.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = builder.repeatMode != null ? builder.repeatMode : RepeatMode.OFF;
        state = builder.state;
        timestamp = builder.timestamp;
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        currentIndex = builder.currentIndex;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * A playlist read by a PlaylistFile; one without a title takes the app's label.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.builder);
        if (title == null || title.length() == 0) {
            title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
    }

    /**
     * A playlist is kept in a file and rebuilt from resources by the playlist manager, so it is
     * expandable only where that manager is installed.
     */
    static boolean isExpandable(Context context) {
        return context.getPackageManager().resolveService(
                new Intent(context, Audio546855_PlaylistManager.class), 0) != null;
    }

    /**
     * Repairs the playlist the manager holds before it is handed to the player: a current index out
     * of range is cleared and a shuffle order that no longer covers every track is made again.
     * Returns whether it was intact.
     */
    static boolean checkIntegrity() {
        Playlist playlist = Audio546855_PlaylistManager.getCurrentPlaylist();
        if (playlist == null) {
            return true;
        }
        boolean intact = true;
        if (playlist.currentIndex != -1 && !playlist.isValidIndex(playlist.currentIndex)) {
            playlist.currentIndex = -1;
            intact = false;
        }
        if (playlist.shuffleMode == ShuffleMode.SHUFFLE && !playlist.isShuffleOrderComplete()) {
            playlist.shuffle();
            intact = false;
        }
        return intact;
    }

    private boolean isShuffleOrderComplete() {
        if (shuffledItems == null || shuffledItems.size() != size()) {
            return false;
        }
        boolean[] seen = new boolean[size()];
        for (Integer index : shuffledItems) {
            if (index == null || !isValidIndex(index) || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The same list: the same id and the same track uris in the same order. Modes, index and
     * player state may differ.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!ObjectUtils.equal(id, other.id) || size() != other.size()) {
            return false;
        }
        for (int index = 0; index < size(); index++) {
            if (!ObjectUtils.equal(items.get(index).uri, other.items.get(index).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so the tracks after
     * it follow in the new order.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>(size());
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledItems = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!isShuffleOrderComplete()) {
                shuffle();
            }
            return shuffledItems;
        }
        List<Integer> order = new ArrayList<Integer>(size());
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when there is none. A
     * track that ends under ONE_TRACK plays again; past the last track only ALL_TRACKS wraps.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        int nextPosition = position + 1;
        if (nextPosition >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            nextPosition = 0;
        }
        currentIndex = order.get(nextPosition);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index, or -1 when there is none.
     * Before the first track only ALL_TRACKS wraps to the last.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        int previousPosition = position - 1;
        if (position == -1) {
            previousPosition = 0;
        } else if (previousPosition < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            previousPosition = order.size() - 1;
        }
        currentIndex = order.get(previousPosition);
        return currentIndex;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("description", description);
        json.put("author", author);
        json.put("category", category);
        json.put("coverArt", coverArt);
        json.put("folder", folder);
        json.put("path", path);
        json.put("type", type.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        json.put("items", array);
        return json;
    }

    public static class Builder {
        public enum State {
            PENDING,
            LOADING,
            LOADED,
            CANCELLED
        }

        public String id;
        public String name;
        public String title;
        public String description;
        public String author;
        public String category;
        public String coverArt;
        public String folder;
        public String path;
        public Type type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public volatile State state = State.PENDING;
        public long timestamp;
        public List<AudioItem> items;
        int currentIndex = -1;

        Builder() {
        }

        /**
         * A new playlist is named after the app until it is given a name of its own.
         */
        public Builder(Context context) {
            name = context.getPackageName();
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Reads and writes a playlist as JSON text in an app file, stamped with the time it was
     * written.
     */
    public static class PlaylistFile {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        public long timestampMillis;
        final Builder builder = new Builder();
        private final Playlist playlist;

        public PlaylistFile() {
            playlist = null;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when the text
         * is not a playlist. Stops early, leaving the state CANCELLED, once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestampMillis = json.getLong("timestamp");
                builder.id = json.optString("id", null);
                builder.name = json.optString("name", null);
                builder.title = json.optString("title", null);
                builder.description = json.optString("description", null);
                builder.author = json.optString("author", null);
                builder.category = json.optString("category", null);
                builder.coverArt = json.optString("coverArt", null);
                builder.folder = json.optString("folder", null);
                builder.path = json.optString("path", null);
                builder.type = Type.valueOf(json.optString("type", Type.AUTOMATIC.name()));
                builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                builder.timestamp = timestampMillis;
                JSONArray array = json.getJSONArray("items");
                builder.items = new ArrayList<AudioItem>(array.length());
                for (int index = 0; index < array.length(); index++) {
                    if (isCancelled()) {
                        return;
                    }
                    builder.items.add(AudioItem.fromJson(array.getJSONObject(index)));
                }
                builder.currentIndex = json.optInt("currentIndex", -1);
                builder.state = Builder.State.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            state = State.FINISHED;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void write(DataOutputStream stream) throws IOException {
            try {
                JSONObject json = playlist.toJson();
                json.put("timestamp", System.currentTimeMillis());
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays.
     */
    public static class PlaylistExpander {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        public String description;
        public String author;
        public String category;
        public String coverArt;
        private final Builder builder = new Builder();

        public PlaylistExpander(String id, String title) {
            builder.id = id;
            builder.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Entry i of each array describes track i; arrays of different lengths fail the expansion.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                state = State.FAILED;
                return this;
            }
            List<AudioItem> items = new ArrayList<AudioItem>(files.length);
            for (int index = 0; index < files.length; index++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Builder itemBuilder = new AudioItem.Builder();
                itemBuilder.uri = files[index];
                itemBuilder.title = titles[index];
                itemBuilder.description = descriptions[index];
                itemBuilder.type = AudioItem.Type.valueOf(types[index]);
                items.add(itemBuilder.build());
            }
            builder.items = items;
            state = State.FINISHED;
            return this;
        }

        /**
         * Null unless the tracks were added.
         */
        public Playlist build() {
            if (state != State.FINISHED) {
                return null;
            }
            builder.description = description;
            builder.author = author;
            builder.category = category;
            builder.coverArt = coverArt;
            builder.type = Type.AUTOMATIC;
            builder.timestamp = System.currentTimeMillis();
            builder.state = Builder.State.LOADED;
            return builder.build();
        }
    }
}
