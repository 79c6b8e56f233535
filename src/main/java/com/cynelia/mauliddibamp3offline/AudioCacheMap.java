package com.cynelia.mauliddibamp3offline;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by key (the track's address). Status changes are reported
 * to itemListener, and the deletes it starts to deleteListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean success);
    }

    /**
     * A map that stands for "no cache"; nothing is ever put into it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    public volatile DeleteListener deleteListener;
    public volatile AudioCache.ItemListener itemListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The folder on external storage that downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cynelia.mauliddibamp3offline/files/audio").getAbsolutePath();
    }

    /**
     * A file for the key in the cache folder: a hash of the whole key, then its last path segment,
     * so that two addresses ending in the same name get two files.
     */
    public String createPath(String key) {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + "/" + String.format(Locale.US, "%08x", key.hashCode()) + "_" + name;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void putPath(String key, String path) {
        obtain(key).fileName = path;
    }

    /**
     * The key's file, or "" when it has none.
     */
    public String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The map holds an entry for the key.
     */
    public boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The key has been given a file, whether or not its download has finished.
     */
    public boolean isDownloaded(String key) {
        return getPath(key).length() > 0;
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setFlag(String key, boolean downloaded) {
        if (key != null && this != EMPTY) {
            obtain(key).downloaded = downloaded;
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (key == null || this == EMPTY) {
            return;
        }
        obtain(key).status = status;
        AudioCache.ItemListener listener = itemListener;
        if (listener != null) {
            listener.onItemStatus(key, status);
        }
    }

    public void setProgress(String key, int progress) {
        if (key != null && this != EMPTY) {
            obtain(key).progress = progress;
        }
    }

    /**
     * Takes in the entries of another map. An entry this map lacks is copied, and so is one that
     * finished downloading there but not here. When both hold a finished download of the key in
     * two files, the other map's file is a duplicate and is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            if (ours == null || (theirs.downloaded && !ours.downloaded)) {
                items.put(key, theirs.copy());
            } else if (theirs.downloaded && theirs.fileName != null && theirs.fileName.length() > 0
                    && !theirs.fileName.equals(ours.fileName)) {
                final String path = theirs.fileName;
                new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Throws IOException for a file of another version or a cut-off file.
     */
    static AudioCacheMap read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return read(in);
        }
    }

    private static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int index = 0; index < count; index++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
