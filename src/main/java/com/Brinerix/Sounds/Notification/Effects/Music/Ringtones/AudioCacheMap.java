/*
 * An insertion-ordered, size-capped index of cached tracks keyed by URI. The setters create an
 * entry on first use and change it under the map's lock. Only after releasing that lock do they
 * tell the status listener, and only when something changed. writeTo and readFrom store it as a
 * versioned binary file through AtomicFile, kept apart from each other by a process-wide lock.
 * Eviction deletes the evicted file on a FileDeleteTask and reports the outcome through
 * DeleteCallback.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URI, in the order the URIs were added. Past its
 * capacity the eldest entry is dropped and its file deleted. All access is synchronized, as the
 * screen's cache sync works on it from a background thread.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String cacheKey, String filePath, boolean success);
    }

    /**
     * With capacity 0, every put is followed at once by removal of the eldest entry, which is the
     * one just added, so this map stays empty.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Written as the first int of the file; readFrom rejects any other value, so a change to the
     * record layout needs a new number.
     */
    private static final int FILE_VERSION = 1;
    /**
     * The saver and the updater may write the same index file from different threads.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Copied into a local in notifyChanged before the null check; while it is null no changes are
     * reported.
     */
    CacheSession.CacheStatusListener listener;
    DeleteCallback deleteCallback;

    /**
     * Insertion order: the eldest entry is the URI added longest ago, and putting an existing key
     * again, as mergeFrom does, leaves its position unchanged.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put. With capacity 3, adding a fourth URI
                // gives size 4 > 3, so the first-added URI is dropped and the deletion of its file
                // is started.
                if (this.size() > capacity) {
                    AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue().filePath);
                    return true;
                }
                return false;
            }
        };
    }

    public synchronized boolean hasEntry(final String uri) {
        return uri != null && this.items.containsKey(uri);
    }

    /**
     * True when the entry is marked as holding the whole download; its path may still be empty.
     */
    public synchronized boolean hasFile(final String uri) {
        final CacheItem item = this.items.get(uri);
        return item != null && item.cached;
    }

    /**
     * The stored item, or a new empty one for an unknown URI.
     */
    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = this.items.get(uri);
        // The empty item is not stored, so asking about an unknown URI creates no entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(final String uri) {
        final CacheItem item = this.items.get(uri);
        return item != null ? item.filePath : "";
    }

    public void setPath(final String uri, final String path) {
        // null is stored as "" because the equals check below and writeUTF in writeTo both need a
        // non-null path.
        final String filePath = path != null ? path : "";
        CacheItem.CacheState changed = null;
        synchronized (this) {
            final CacheItem item = this.obtain(uri);
            if (!filePath.equals(item.filePath)) {
                item.filePath = filePath;
                // The listener receives the item's unchanged state, since only the path changed.
                changed = item.state;
            }
        }
        // Runs outside the lock so listener code never holds the map's monitor; when nothing
        // changed, changed stays null and no one is told.
        this.notifyChanged(uri, changed);
    }

    /**
     * The path a new download of the URI is written to.
     */
    public String getTempPath(final String uri) {
        // Depends only on the URI, so the same URI always maps to the same file, whether or not it
        // has an entry.
        return new File(this.getDirectory(), this.getFileName(uri)).getAbsolutePath();
    }

    /**
     * The name of the URI's file in the cache directory: the last segment of the URI, made safe
     * for a file name, after a hash of the whole URI that keeps tracks of the same name apart.
     */
    public String getFileName(final String uri) {
        if (uri == null) {
            return "";
        }
        String name = Uri.parse(uri).getLastPathSegment();
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "My Song!.mp3" becomes "My_Song_.mp3".
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // %08x prints the 32-bit hash as eight lowercase hex digits, negative hashes as their
        // unsigned bits; a hash of 255 gives "000000ff". A URI without a path segment gives the
        // hash alone.
        return String.format("%08x", uri.hashCode()) + (name.length() > 0 ? "-" + name : "");
    }

    /**
     * The folder "audio_cache" in the app's own files folder on external storage.
     */
    public String getDirectory() {
        // Built from the external storage root and the class's package name, so no Context is
        // needed.
        final File filesDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files");
        return new File(filesDir, "audio_cache").getAbsolutePath();
    }

    public void setState(final String uri, final CacheItem.CacheState newState) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            final CacheItem item = this.obtain(uri);
            if (item.state != newState) {
                item.state = newState;
                changed = newState;
            }
        }
        this.notifyChanged(uri, changed);
    }

    public void setMerged(final String uri, final boolean merged) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            final CacheItem item = this.obtain(uri);
            if (item.cached != merged) {
                item.cached = merged;
                changed = item.state;
            }
        }
        this.notifyChanged(uri, changed);
    }

    public void setProgress(final String uri, final int progress) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            final CacheItem item = this.obtain(uri);
            if (item.progress != progress) {
                item.progress = progress;
                changed = item.state;
            }
        }
        this.notifyChanged(uri, changed);
    }

    public void setProgress(final String uri, final int progress, final CacheItem.CacheState newState) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            final CacheItem item = this.obtain(uri);
            // Both fields are written together when either one differs, so a progress tick
            // together with a state change gives one notification rather than two.
            if (item.progress != progress || item.state != newState) {
                item.progress = progress;
                item.state = newState;
                changed = newState;
            }
        }
        this.notifyChanged(uri, changed);
    }

    /**
     * Takes over copies of all entries of the other map; they replace entries of the same URI.
     */
    public void mergeFrom(final AudioCacheMap other) {
        // Merging a map into itself would change nothing.
        if (other == null || other == this) {
            return;
        }
        final List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries) {
                // Copies keep later changes to either map's items out of the other. The puts may
                // evict this map's eldest entries when the merged total passes capacity.
                this.items.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
    }

    void writeTo(final File file) throws IOException {
        // Lock order is FILE_LOCK, then the map. The entries are copied under the map lock, so
        // setters on other threads can go on during the slow disk write.
        synchronized (FILE_LOCK) {
            final List<Map.Entry<String, CacheItem>> entries;
            synchronized (this) {
                entries = new ArrayList<>();
                for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                    entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copyOf(entry.getValue())));
                }
            }
            // AtomicFile writes a new file and replaces the old one only in finishWrite; failWrite
            // throws the new file away, so a failed write leaves the previous index in place.
            final AtomicFile atomicFile = new AtomicFile(file);
            final FileOutputStream out = atomicFile.startWrite();
            try {
                final DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
                // Layout: version, entry count, then for each entry its key, state name, path,
                // cached flag and progress; readFrom reads them back in exactly this order.
                data.writeInt(FILE_VERSION);
                data.writeInt(entries.size());
                for (final Map.Entry<String, CacheItem> entry : entries) {
                    final CacheItem item = entry.getValue();
                    data.writeUTF(entry.getKey());
                    // States are stored by enum name, so renaming a constant makes existing files
                    // fail in readFrom as bad cache files.
                    data.writeUTF(item.state.name());
                    data.writeUTF(item.filePath);
                    data.writeBoolean(item.cached);
                    data.writeInt(item.progress);
                }
                data.flush();
                atomicFile.finishWrite(out);
            }
            catch (IOException e) {
                atomicFile.failWrite(out);
                throw e;
            }
        }
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap readFrom(final File file, final int capacity) throws IOException {
        // Capacity applies while entries are read. A file of 5 entries read with capacity 3 keeps
        // the last 3 and starts deleting the files of the first 2.
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        synchronized (FILE_LOCK) {
            final DataInputStream data = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()));
            try {
                if (data.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown cache file version: " + file);
                }
                final int count = data.readInt();
                for (int i = 0; i < count; i++) {
                    final String uri = data.readUTF();
                    final CacheItem item = new CacheItem();
                    try {
                        item.state = CacheItem.CacheState.valueOf(data.readUTF());
                    }
                    catch (IllegalArgumentException e) {
                        // An unknown state name is turned into an IOException, so callers handle
                        // it like any other unreadable file.
                        throw new IOException("Bad cache file: " + file, e);
                    }
                    item.filePath = data.readUTF();
                    item.cached = data.readBoolean();
                    item.progress = data.readInt();
                    map.items.put(uri, item);
                }
            }
            finally {
                // When reading fails partway, the exception propagates and the partly filled map
                // is dropped.
                data.close();
            }
        }
        return map;
    }

    /**
     * Callers hold the map's lock. Storing a new item can evict the eldest entry, so in a full map
     * the first touch of a new URI drops another one.
     */
    private CacheItem obtain(final String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    private void notifyChanged(final String uri, final CacheItem.CacheState state) {
        final CacheSession.CacheStatusListener statusListener = this.listener;
        if (state != null && statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    private void deleteFile(final String uri, final String filePath) {
        // Only an existing file at a non-empty path is deleted; for any other evicted entry,
        // DeleteCallback is never called.
        if (filePath != null && filePath.length() > 0 && new File(filePath).exists()) {
            (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(final boolean success) {
                    // Read when the deletion finishes, so a callback set after the eviction still
                    // gets the result.
                    final DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(uri, filePath, success);
                    }
                }
            })).execute(filePath);
        }
    }

    private static CacheItem copyOf(final CacheItem item) {
        final CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.state = item.state;
        copy.filePath = item.filePath;
        copy.progress = item.progress;
        return copy;
    }
}
