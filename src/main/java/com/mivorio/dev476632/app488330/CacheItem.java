package com.mivorio.dev476632.app488330;

import android.content.Context;

/**
 * What the audio cache knows of one episode: its state, whether its file is downloaded, the cached
 * file's name and the saved play position (ms, -1 when none).
 */
public final class CacheItem {
    public enum CacheState {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * @return the text shown for this state; NONE shows nothing
         */
        public String getLabel(Context context) {
            return labelId == 0 ? "" : context.getString(labelId);
        }

        /**
         * @return true for the states that the player leaves on an item: PLAYING, STREAMING and
         * PAUSED
         */
        public boolean isPlayerState() {
            return this == PLAYING || this == STREAMING || this == PAUSED;
        }
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String cacheFilename = "";
    public int position = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.state = state;
        item.cacheFilename = cacheFilename;
        item.position = position;
        return item;
    }
}
