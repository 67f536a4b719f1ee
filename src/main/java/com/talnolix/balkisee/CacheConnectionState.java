/*
 * Declares only the nested callback that reports each cache item's state change by its key.
 */
package com.talnolix.balkisee;

/**
 * Implemented by AudioCacheService. Listener receives every state change of a cache item.
 */
public interface CacheConnectionState
{
    interface Listener
    {
        void onStateChanged(String key, CacheItem.CacheState newState);
    }
}
