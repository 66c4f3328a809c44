package com.syvivel.djdemikoe;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache entries keyed by source URL. Its methods lock the map, so a saver may write it out on a
 * worker thread while the main thread changes it. Setters create a missing entry.
 */
public class AudioCacheMap {

    public interface MapCallback {
        void onRemoved(String filename, String cachedPath, boolean result);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public StatusListener statusListener;
    public MapCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the entry was downloaded or is kept, and has a path.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = getItem(url);
        return (item.kept || item.state == CacheItem.CacheState.DOWNLOADED) && item.path.length() > 0;
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    public synchronized CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    public synchronized void setState(String url, CacheItem.CacheState state) {
        item(url).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    /**
     * Reported to statusListener like a state change, so the change is saved.
     */
    public synchronized void setKeep(String url, boolean keep) {
        CacheItem item = item(url);
        item.kept = keep;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, item.state);
        }
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * Copies of the entries of other replace those of this map under the same URL.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem from : other.items.values()) {
                CacheItem item = item(from.fileName);
                item.path = from.path;
                item.state = from.state;
                item.kept = from.kept;
                item.progress = from.progress;
            }
        }
    }

    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A hash of the whole URL, then its last segment with unsafe characters replaced.
     */
    public String buildPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getCacheDir() + "/" + Integer.toHexString(url.hashCode()) + "_" + name;
    }

    /**
     * Reads a map that save wrote to the app's file filename.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.kept = in.readBoolean();
            }
        } finally {
            in.close();
        }
        return map;
    }

    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.kept);
            }
        } finally {
            out.close();
        }
    }
}
