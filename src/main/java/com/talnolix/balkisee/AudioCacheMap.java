/*
 * Keeps per-track cache records in a HashMap guarded by the map's own monitor, and persists them
 * as JSON through writeTo and readFrom. Mutators hold the lock only while they touch the map.
 * Listener calls and file deletion happen after the lock is released, so callbacks never run while
 * it is held. Callers get copies from getItem and mergeFrom, never a live CacheItem.
 */
package com.talnolix.balkisee;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Thread-safe map from cache key (the track URL) to CacheItem. Files live in getDirectory(), and
 * items store their file name relative to it. The file form is JSON:
 * {"v":1,"items":{key:{"state":..,"file":..,"pinned":..,"progress":..}}}.
 */
final class AudioCacheMap
{
    /**
     * Told whether a file replaced by setPath was deleted; the field may be null.
     */
    interface Listener
    {
        void onDeleteResult(String key, String filePath, boolean deleted);
    }

    /**
     * Read-only: setState and mergeFrom ignore this map, so it never has an item for the other
     * mutators to change.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Both listeners are read once into a local before use, so a listener swapped from another
     * thread is either called fully or not at all.
     */
    volatile Listener mapListener;
    volatile CacheConnectionState.Listener itemListener;

    /**
     * Guarded by this; mergeFrom also locks the other map while it reads that map's items.
     */
    private final Map<String,CacheItem> items = new HashMap<>();

    AudioCacheMap(Listener mapListener)
    {
        this.mapListener = mapListener;
    }

    synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    synchronized boolean hasEntry(String key)
    {
        return items.containsKey(key);
    }

    /**
     * Creates the entry if it is missing. The item listener is told of every call, outside the
     * lock, even when the state is unchanged.
     */
    void setState(String key, CacheItem.CacheState state)
    {
        // An identity check: only the shared instance ignores writes, and other maps built with a
        // null listener are still writable.
        if (this == EMPTY_MAP)
        {
            return;
        }
        synchronized (this)
        {
            CacheItem item = items.get(key);
            // Only setState creates entries; setCompleted, setProgress and setPath do nothing for
            // an unknown key.
            if (item == null)
            {
                item = new CacheItem();
                items.put(key, item);
            }
            item.state = state;
        }
        // Read after the lock is released, so the listener runs without holding this map's
        // monitor.
        CacheConnectionState.Listener listener = itemListener;
        if (listener != null)
        {
            listener.onStateChanged(key, state);
        }
    }

    synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key reads as NONE, the same as a key that was never stored.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setCompleted(String key, boolean completed)
    {
        CacheItem item = items.get(key);
        if (item != null)
        {
            item.pinned = completed;
        }
    }

    synchronized void setProgress(String key, int progress)
    {
        CacheItem item = items.get(key);
        if (item != null)
        {
            item.progress = progress;
        }
    }

    /**
     * Stores the file name of path. A different file that this replaces is deleted, and the result
     * goes to the map listener.
     */
    void setPath(final String key, String path)
    {
        // Stays empty when the file name does not change, which skips the deletion below.
        String oldPath = "";
        synchronized (this)
        {
            CacheItem item = items.get(key);
            if (item == null)
            {
                return;
            }
            // Only the last path component is stored. For example, ".../audio/abc-123.mp3" is
            // stored as "abc-123.mp3", and getPath rebuilds the full path from getDirectory().
            String fileName = new File(path).getName();
            if (!fileName.equals(item.fileName))
            {
                // Read before fileName changes, so this is the old file's full path; it is "" when
                // the entry had no file.
                oldPath = getPath(key);
            }
            item.fileName = fileName;
        }
        final String deletePath = oldPath;
        // A file that was never written or is already gone causes no deletion and no listener
        // call.
        if ((deletePath.length() > 0) && new File(deletePath).exists())
        {
            // Deletion runs in FileDeleteTask; key and deletePath are final so the callback can
            // pass them to mapListener.
            new FileDeleteTask(new FileDeleteTask.Callback()
            {
                @Override
                public void onResult(boolean deleted)
                {
                    Listener listener = mapListener;
                    if (listener != null)
                    {
                        listener.onDeleteResult(key, deletePath, deleted);
                    }
                }
            }).execute(deletePath);
        }
    }

    /**
     * The absolute path of the key's file, or "" when there is none. Never null.
     */
    synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        if ((item == null) || (item.fileName.length() == 0))
        {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * A new path in the directory: the SHA-1 of the key, the time and the URL's extension (mp3 when
     * it has none), so a re-download never overwrites the file it replaces.
     */
    String generatePath(String key)
    {
        String extension = "mp3";
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        if ((dot >= 0) && (dot < segment.length() - 1))
        {
            extension = segment.substring(dot + 1);
        }
        StringBuilder name = new StringBuilder();
        try
        {
            // Each byte becomes two lowercase hex digits, so the 20-byte SHA-1 digest gives a
            // 40-character stem.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8")))
            {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException | IOException e)
        {
            // Every Java platform must provide SHA-1 and UTF-8, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
        // For example, stem "3fa…", time 1234 and extension "ogg" give "3fa…-1234.ogg".
        name.append('-').append(System.currentTimeMillis()).append('.').append(extension);
        return new File(getDirectory(), name.toString()).getPath();
    }

    String getDirectory()
    {
        // Needs AppContext.onCreate to have run, because AppContext.get() returns null before
        // that.
        return new File(AppContext.get().getFilesDir(), "audio").getPath();
    }

    /**
     * A copy of the key's item, or the shared empty item.
     */
    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // Returns a copy, so callers can read its fields without the lock and cannot change the
        // map through it.
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    /**
     * Copies all of other's items into this map. other wins on the same key.
     */
    void mergeFrom(AudioCacheMap other)
    {
        if (this == EMPTY_MAP)
        {
            return;
        }
        // Copies are taken under the other map's lock and inserted under this one, so the two
        // monitors are never held at the same time.
        Map<String,CacheItem> merged = new HashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String,CacheItem> entry : other.items.entrySet())
            {
                merged.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this)
        {
            // putAll overwrites entries with the same key; keys found only in this map are kept.
            items.putAll(merged);
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException
    {
        try
        {
            // Maps each track URL to its item; the outer object wraps this in "v":1 and "items".
            JSONObject json = new JSONObject();
            for (Map.Entry<String,CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                JSONObject itemJson = new JSONObject();
                itemJson.put("state", item.state.name());
                itemJson.put("file", item.fileName);
                itemJson.put("pinned", item.pinned);
                itemJson.put("progress", item.progress);
                json.put(entry.getKey(), itemJson);
            }
            // The whole document is built in memory and written in one call.
            out.write(new JSONObject().put("v", 1).put("items", json).toString().getBytes("UTF-8"));
        } catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * An interrupted download (DOWNLOADING) is read back as QUEUED, so it is retried.
     */
    static AudioCacheMap readFrom(InputStream in, Listener mapListener) throws IOException
    {
        // The stream is read to its end because JSONObject parses a String; the caller still owns
        // the stream and closes it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
        try
        {
            // The "v" field is not checked. A missing field makes a getter throw, which is
            // rethrown as IOException, so one bad item rejects the whole file.
            JSONObject json = new JSONObject(bytes.toString("UTF-8")).getJSONObject("items");
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                JSONObject itemJson = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(itemJson.getString("state"));
                if (item.state == CacheItem.CacheState.DOWNLOADING)
                {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                item.fileName = itemJson.getString("file");
                item.pinned = itemJson.getBoolean("pinned");
                item.progress = itemJson.getInt("progress");
                // Items go straight into the map, bypassing setState, so no item listener hears
                // about loaded entries.
                cacheMap.items.put(key, item);
            }
        } catch (JSONException e)
        {
            throw new IOException(e);
        }
        return cacheMap;
    }

    private static CacheItem copy(CacheItem item)
    {
        // A field-by-field copy; the String fields are immutable, so sharing them is enough.
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.pinned = item.pinned;
        copy.progress = item.progress;
        return copy;
    }
}
