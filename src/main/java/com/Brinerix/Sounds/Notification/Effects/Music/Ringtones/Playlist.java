/*
 * Holds one screen's track list with its play order, repeat and shuffle modes and current
 * position, and moves that position with next and previous. Three paths fill it: Loader reads and
 * writes it as a JSON file, Expander builds it from the four parallel track arrays on a worker
 * thread, and PlaylistBuilder makes one directly. advance, previous and shuffle all go through
 * playOrder, which yields either 0..size-1 or the shuffleOrder permutation. currentIndex is -1
 * whenever no track is current. The static Random is shared by every playlist and created once by
 * prepare.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with their play order and modes. The playlist manager keeps it as a JSON
 * file in the app's files folder (Loader), or builds it from the four track arrays (Expander,
 * PlaylistBuilder).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /**
     * AUTOMATIC: a track came to its end. MANUAL: the user asked for the next track.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Shared across all playlists; null until prepare or shuffle runs.
     */
    private static Random random;

    public String id;
    public String source;
    public String title;
    public String description;
    public String iconUrl;
    public String artist;
    /** Asset folder of the bundled tracks; null when they lie at the root of the assets. */
    public String audioFolder;
    public String sourceClassName;
    public List<String> titles = new ArrayList<>();
    public List<String> descriptions = new ArrayList<>();
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes: the play order while shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson and not copied by the Loader constructor, so a loaded playlist always
     * starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; the getters also report -1 for an index that no longer fits the
     * items.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist the loader read. No flags are defined; callers pass 0.
     */
    Playlist(Loader loader, Context context, byte flags) {
        // Copies from the playlist that a finished load left in the loader; the list fields become
        // new lists, so later changes here do not reach the loader's lists.
        Playlist p = loader.playlist;
        id = p.id;
        source = p.source;
        title = p.title;
        description = p.description;
        iconUrl = p.iconUrl;
        artist = p.artist;
        audioFolder = p.audioFolder;
        sourceClassName = p.sourceClassName;
        setItems(p.items);
        shuffleOrder = new ArrayList<>(p.shuffleOrder);
        updateMode = p.updateMode;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        // fromJson stores currentIndex unchecked, so it is checked here against the copied items:
        // 5 with three items becomes -1.
        currentIndex = isValidIndex(p.currentIndex) ? p.currentIndex : -1;
    }

    /**
     * Creates the random source used by shuffle.
     */
    static void prepare() {
        // Locking on the class lets two threads call prepare at once and still create only one
        // Random.
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
        }
    }

    /**
     * Whether the screen takes its playlist from the playlist manager (saved JSON, else expanded
     * from the track arrays) rather than building it from the arrays at once.
     */
    static boolean needsExpansion(Context context) {
        return context.getResources().getBoolean(R.bool.Audio477105_playlist_expandable);
    }

    /** Same playlist id (two missing ids match too). */
    boolean matches(Playlist other) {
        if (other == null) return false;
        // Compares ids only; titles, items and modes may differ.
        return id == null ? other.id == null : id.equals(other.id);
    }

    int size() {
        // Null items count as 0, so every index check below is false on an empty or unset list.
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        // Checked on each read, since items can be replaced after currentIndex was set.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    boolean isCurrent(int index) {
        // The -1 guard stops "no index" from matching "no current track".
        return index != -1 && index == getCurrentIndex();
    }

    AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** An invalid index clears the current track. */
    void setCurrent(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Moves to the next track in play order. At a track's end (AUTOMATIC) ONE_TRACK stays on the
     * track; after the last track ALL_TRACKS wraps to the first, OFF stops. The next button
     * (MANUAL) moves on in ONE_TRACK too and wraps as ALL_TRACKS does. Without a current track the
     * first one in play order becomes current.
     *
     * @return false when there is no next track; the current track is then unchanged
     */
    boolean advance(AdvanceMode mode) {
        int count = size();
        if (count == 0) return false;
        int current = getCurrentIndex();
        // ONE_TRACK at a track's end returns true with the index unchanged, so the caller stays on
        // the same track; without a current track the code falls through and picks the first.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track pos is -1, so pos + 1 picks the first entry of the play order; in
        // shuffle mode the position comes from the permutation, not from the index itself.
        int pos = current == -1 ? -1 : order.indexOf(current);
        // Example with three items, sequential order and current 2: pos is 2, and pos + 1 = 3 is
        // not below 3, so OFF returns false while ALL_TRACKS moves to 0.
        if (pos + 1 < count) {
            currentIndex = order.get(pos + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS
                || (mode == AdvanceMode.MANUAL && repeatMode == RepeatMode.ONE_TRACK)) {
            // Wrapping goes to the first entry of the play order, which in shuffle mode is the
            // first index in shuffleOrder, not 0.
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order; before the first one it wraps to the last unless
     * repeat is OFF. Without a current track the first one in play order becomes current.
     *
     * @return false when there is no previous track; the current track is then unchanged
     */
    boolean previous() {
        int count = size();
        if (count == 0) return false;
        List<Integer> order = playOrder();
        int current = getCurrentIndex();
        if (current == -1) {
            currentIndex = order.get(0);
            return true;
        }
        // Example with shuffleOrder [2, 0, 1] and current 0: pos is 1, so index 2 becomes current;
        // from 2, pos is 0 and the code wraps to index 1 under ONE_TRACK or ALL_TRACKS.
        int pos = order.indexOf(current);
        if (pos > 0) {
            currentIndex = order.get(pos - 1);
            return true;
        }
        // ONE_TRACK wraps here too, as the next button does in advance.
        if (repeatMode != RepeatMode.OFF) {
            currentIndex = order.get(count - 1);
            return true;
        }
        return false;
    }

    /**
     * A new random play order of all tracks.
     */
    void shuffle() {
        // prepare comes first, because a playlist can be shuffled before anything else has created
        // the shared Random.
        prepare();
        // Shuffling a fresh 0..size-1 list means the result is always a full permutation, and it
        // replaces any old order outright.
        List<Integer> order = itemOrder();
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * The item indexes in play order: shuffleOrder while shuffling (made anew when it does not fit
     * the items), else 0..size-1.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A loaded or stale order whose length differs from the item count is replaced, for
            // example two entries for three items; an order of the right length is used as stored.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            // Returns the live shuffleOrder list, not a copy; the callers here only read it.
            return shuffleOrder;
        }
        // Builds a new list on every call, so sequential order never needs storing.
        return itemOrder();
    }

    /** The item indexes 0..size-1. */
    private List<Integer> itemOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Sets the items, with titles and descriptions taken from them. */
    private void setItems(List<AudioItem> list) {
        // Copies the list, then rebuilds titles and descriptions so that all three keep the same
        // length and order.
        items = new ArrayList<>(list);
        titles = new ArrayList<>();
        descriptions = new ArrayList<>();
        for (AudioItem item : items) {
            titles.add(item.title);
            descriptions.add(item.description);
        }
    }

    /**
     * A track from one entry of the four arrays: file -> uri, name -> title, type -> source.
     */
    private static AudioItem makeItem(String[] files, String[] names, String[] descriptions,
                                      String[] types, int i) {
        AudioItem item = new AudioItem();
        item.uri = files[i];
        // Shorter or null names, descriptions or types arrays give null for the missing entries;
        // files must cover index i.
        item.title = names != null && i < names.length ? names[i] : null;
        item.description = descriptions != null && i < descriptions.length ? descriptions[i] : null;
        // fromType receives null when there is no type for this entry.
        item.source = AudioItem.Source.fromType(types != null && i < types.length ? types[i] : null);
        return item;
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in context.getFilesDir(). The file holds
     * the time of the save under "timestamp".
     */
    public static class Loader {

        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /** Set from the main thread to cancel a load running on the manager's worker thread. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the file (ms since the epoch), set by load and by save. */
        public long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        /** A loader that saves the given playlist. */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the file. A cancelled loader reads nothing.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts keeps state CANCELLED and leaves playlist as it
            // was.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            try {
                String text;
                // The whole file is read into memory and decoded as UTF-8 before any parsing.
                try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                // A cancel during the read skips parsing; state stays CANCELLED and playlist is
                // not replaced.
                if (isCancelled()) return;
                JSONObject json = new JSONObject(text);
                Playlist p = fromJson(json);
                // getLong throws when "timestamp" is missing, so a file without it counts as not a
                // playlist. playlist is assigned only after this line, so a failed parse leaves
                // the earlier one in place.
                timestamp = json.getLong("timestamp");
                playlist = p;
            } catch (IOException e) {
                // FileNotFoundException is an IOException too, so a missing file reaches the
                // caller unchanged, with state FAILED.
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on an unknown mode or source name;
                // both kinds of error become one IOException.
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
            // A cancel that arrives during parsing keeps state CANCELLED, though playlist has
            // already been set.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // Saving ignores cancellation: it runs even on a CANCELLED loader and overwrites that
            // state.
            state = LoaderState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                // The same now value goes into the file and into timestamp, and timestamp is set
                // only after the write completes.
                json.put("timestamp", now);
                // Opening the file truncates any earlier save of the same name.
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                timestamp = now;
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // Android's JSONObject.put drops the key when the value is null, so null fields are
            // left out of the file and optString reads them back as null.
            json.put("id", p.id);
            json.put("source", p.source);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("iconUrl", p.iconUrl);
            json.put("artist", p.artist);
            json.put("audioFolder", p.audioFolder);
            json.put("sourceClassName", p.sourceClassName);
            json.put("updateMode", p.updateMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // getCurrentIndex writes -1 for an out-of-range index rather than the raw field.
            json.put("currentIndex", p.getCurrentIndex());
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("source", item.source != null ? item.source.name() : null);
                items.put(o);
            }
            json.put("items", items);
            JSONArray order = new JSONArray();
            // The order is stored even in sequential mode, so a later switch to SHUFFLE can reuse
            // it if its length still matches.
            for (Integer i : p.shuffleOrder) {
                order.put(i.intValue());
            }
            json.put("shuffleOrder", order);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = optString(json, "id");
            p.source = optString(json, "source");
            p.title = optString(json, "title");
            p.description = optString(json, "description");
            p.iconUrl = optString(json, "iconUrl");
            p.artist = optString(json, "artist");
            p.audioFolder = optString(json, "audioFolder");
            p.sourceClassName = optString(json, "sourceClassName");
            // A missing mode key falls back to its default; a name that is not a constant makes
            // valueOf throw.
            p.updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.AUTOMATIC.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            List<AudioItem> list = new ArrayList<>();
            // items is required: getJSONArray throws when it is missing or not an array.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = optString(o, "uri");
                item.title = optString(o, "title");
                item.description = optString(o, "description");
                item.artist = optString(o, "artist");
                item.album = optString(o, "album");
                item.year = optString(o, "year");
                String source = optString(o, "source");
                // A missing source stays null; an unknown name throws IllegalArgumentException.
                item.source = source != null ? AudioItem.Source.valueOf(source) : null;
                list.add(item);
            }
            p.setItems(list);
            // A missing shuffleOrder leaves the list empty; playOrder then shuffles anew if
            // SHUFFLE is on and there are items.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            // Taken as stored; the Loader constructor and the getters check it against the items.
            p.currentIndex = json.optInt("currentIndex", -1);
            return p;
        }

        /** The string under key, null when it is missing. */
        private static String optString(JSONObject json, String key) {
            // Missing keys and explicit JSON nulls both give null, where optString alone would
            // give an empty string for a missing key.
            return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
        }
    }

    /**
     * Fills a playlist with the tracks of the four arrays; the playlist manager runs it on its
     * worker thread and may cancel it from the main thread.
     */
    public static class Expander {

        public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        /**
         * volatile, so a cancel from the main thread is seen by the loop in setTracks on the
         * worker thread.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String title;
        public String description;
        public String iconUrl;
        public String artist;
        private final String id;
        private final String source;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        /**
         * One track per entry of files: file -> uri, name -> title, description, type -> source.
         * Stops early when cancelled.
         */
        public Expander setTracks(String[] files, String[] names, String[] descriptions, String[] types) {
            // A cancel before the start leaves items untouched and state CANCELLED.
            if (isCancelled()) return this;
            state = ExpanderState.RUNNING;
            // Clearing first makes a second call replace the tracks rather than add to them.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                // Checked for each track, so a cancel stops the loop within one item; the partial
                // list is never handed out, because toPlaylist returns null.
                if (isCancelled()) return this;
                items.add(makeItem(files, names, descriptions, types, i));
            }
            // Does not overwrite a cancel that came after the last track.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * The playlist with this expander's id, source, title, description, icon, artist and
         * tracks; null once cancelled.
         */
        public Playlist toPlaylist() {
            if (isCancelled()) return null;
            Playlist p = new Playlist();
            p.id = id;
            p.source = source;
            p.title = title;
            p.description = description;
            p.iconUrl = iconUrl;
            p.artist = artist;
            // setItems copies, so the playlist does not share the expander's list.
            p.setItems(items);
            return p;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist with the given id and modes, empty or with the tracks of the four arrays.
     */
    public static class PlaylistBuilder {

        /**
         * Where the tracks come from: LOADER when the builder reads them from the arrays itself,
         * EXPANDER when the playlist manager expands the (empty) playlist later. Becomes the
         * playlist's source.
         */
        public enum ExpanderState { EXPANDER, LOADER }

        public String id;
        public ExpanderState expanderState = ExpanderState.EXPANDER;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class name of the screen showing the playlist; becomes sourceClassName. */
        public String className;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public void setTracks(String[] files, String[] names, String[] descriptions, String[] types) {
            // Replaces any earlier tracks; the arrays follow the same rules as in makeItem.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(makeItem(files, names, descriptions, types, i));
            }
        }

        /** A new playlist; a shuffled one gets its random play order at once. */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.source = expanderState.name();
            p.sourceClassName = className;
            p.updateMode = updateMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.setItems(items);
            // Shuffling here gives the playlist a full permutation at once, so playOrder never has
            // to reshuffle on first use.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }
}
