/*
 * Entries live in an access-ordered LinkedHashMap, so a get moves an entry to the newest end and
 * eviction takes the least recently read or written one. Methods that read or change entries hold
 * the map's monitor, because even a read reorders the map; setState and merge hold it only for the
 * part that touches entries. writeTo and readFrom store the entries eldest first, which restores
 * the same recency order on reading.
 */
package com.mivorio.dev476632.app488330;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by episode URI, in least recently used order. Past its capacity
 * the eldest entry is dropped, and its downloaded file deleted. Cached files live in the app's
 * folder on external storage.
 */
public class AudioCacheMap {
    /** Told when a dropped entry's file was deleted, or could not be. */
    public interface DeleteCallback {
        void onDelete(String uri, String path, boolean deleted);
    }

    /**
     * With capacity 0, any entry put into EMPTY is evicted at once, so setters leave it empty and
     * getters return their defaults (CacheItem.empty(), NONE, -1, "").
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final int FORMAT_VERSION = 1;

    /**
     * Both listeners are package-visible and can be set after construction; a map built by
     * readFrom starts with neither.
     */
    DeleteCallback deleteCallback;
    CacheListener.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion: with capacity 2 holding A then B, putting C makes the
                // size 3, so A, the least recently used, is dropped.
                if (size() <= capacity) {
                    return false;
                }
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(String uri, CacheItem item) {
        // Only a downloaded entry with a file name has a file to delete, and only then is
        // deleteCallback told; a file that is already gone counts as deleted.
        if (item.downloaded && item.cacheFilename.length() > 0) {
            File file = new File(getDirectory(), item.cacheFilename);
            boolean deleted = !file.exists() || file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDelete(uri, file.getPath(), deleted);
            }
        }
    }

    /**
     * Creating the entry here can evict the eldest one, and delete its file, when the map is full.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Built anew on each call from the external storage root and this class's package name; the
     * folder is not created here.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/audio_cache").getPath();
    }

    /**
     * containsKey does not count as an access, so unlike the other getters this check leaves the
     * eviction order unchanged.
     */
    public synchronized boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        if (uri == null) {
            return;
        }
        boolean changed;
        // The entry is changed under the lock, but the listener is called after the lock is
        // released, and only when the state actually changed.
        synchronized (this) {
            CacheItem item = entry(uri);
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    /**
     * @return the saved play position in ms, -1 when none
     */
    public synchronized int getValue(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.position : -1;
    }

    public synchronized void setValue(String uri, int value) {
        if (uri != null) {
            entry(uri).position = value;
        }
    }

    public void setValue(String uri, int value, CacheItem.CacheState state) {
        setValue(uri, value);
        setState(uri, state);
    }

    public synchronized void setFlag(String uri, boolean downloaded) {
        if (uri != null) {
            entry(uri).downloaded = downloaded;
        }
    }

    public synchronized void setFileName(String uri, String fileName) {
        if (uri != null) {
            entry(uri).cacheFilename = fileName;
        }
    }

    /**
     * @return a new file name for the episode: its URI's hash, the time and the URI's extension
     */
    public String createFileName(String uri) {
        // Example: for .../show.mp3?x=1 the last segment is show.mp3?x=1, the query is cut, and
        // the result is the hex hash, "_", the current ms and .mp3. A URI with no slash uses the
        // whole URI, and one with no dot gets no extension.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis() + extension;
    }

    /**
     * @return where the episode's file is cached, "" when it has no file name
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Returns "" both for unknown URIs and for entries without a file name, so callers test
        // the length, not null.
        return item != null && item.cacheFilename.length() > 0 ? new File(getDirectory(), item.cacheFilename).getPath() : "";
    }

    public String getTempPath(String uri) {
        String path = getFilePath(uri);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * Folds the other map's entries into this one. Where both hold a URI, what the other's entry
     * has set wins: its state unless NONE, its position unless -1, its file unless it has none.
     */
    public void merge(AudioCacheMap other) {
        // Entries are copied under the other map's lock and written under this one's, so the two
        // monitors are never held at the same time.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                CacheItem from = e.getValue();
                // URIs new to this map are created here, which can evict old entries and delete
                // their files; statusListener hears nothing of these changes.
                CacheItem item = entry(e.getKey());
                if (from.state != CacheItem.CacheState.NONE) {
                    item.state = from.state;
                }
                if (from.position >= 0) {
                    item.position = from.position;
                }
                // Flag and file name move as a pair: an entry with a file name but downloaded
                // false overwrites a downloaded entry's flag with false.
                if (from.downloaded || from.cacheFilename.length() > 0) {
                    item.downloaded = from.downloaded;
                    item.cacheFilename = from.cacheFilename;
                }
            }
        }
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * Layout: version, entry count, then for each entry its URI, state name, downloaded flag, file
     * name and position, eldest first. The stream is flushed but left open for the caller to
     * close.
     */
    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.cacheFilename);
            out.writeInt(item.position);
        }
        out.flush();
    }

    /**
     * @throws IOException when the stream is not a cache map written by writeTo
     */
    static AudioCacheMap readFrom(InputStream stream, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A version other than FORMAT_VERSION, or a stream that ends early, throws, and the partly
        // read map is discarded.
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache format");
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.downloaded = in.readBoolean();
            item.cacheFilename = in.readUTF();
            item.position = in.readInt();
            // Inserting eldest first rebuilds the saved recency order. Past capacity, the eldest
            // are evicted while reading and their downloaded files deleted, with no callback set.
            map.items.put(uri, item);
        }
        return map;
    }
}
