package com.mivorio.dev476632.app488330;

/**
 * Answers what the audio cache holds for an episode URI.
 */
public interface CacheListener {
    /**
     * @return the saved play position in ms, -1 when none
     */
    int getValue(String uri);

    CacheItem.CacheState getState(String uri);

    /**
     * Told of each change of an episode's cache state.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState cacheState);
    }
}
