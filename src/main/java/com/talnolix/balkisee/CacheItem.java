/*
 * Holds the mutable record for one cache key: its state, file, pin flag and stored position, plus
 * one shared record for keys that have none.
 */
package com.talnolix.balkisee;

/**
 * One entry of an AudioCacheMap. fileName is relative to the map's directory and empty when there
 * is no file. pinned marks a completed download whose file is present. progress is the stored
 * playback position in milliseconds.
 */
public final class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * A new entry starts as NONE with no file, unpinned, at position zero.
     */
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean pinned;
    public int progress;

    /**
     * One shared instance, never mutated, for keys that have no entry.
     */
    static CacheItem empty()
    {
        return EMPTY;
    }
}
