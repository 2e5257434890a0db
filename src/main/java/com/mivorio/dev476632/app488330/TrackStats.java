package com.mivorio.dev476632.app488330;

/**
 * A stream server's statistics, as its status page gives them. empty() stands for none.
 */
public final class TrackStats {
    private static final TrackStats EMPTY = new TrackStats();

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String currentSong = "";

    public static TrackStats empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}
