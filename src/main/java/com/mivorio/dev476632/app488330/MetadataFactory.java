package com.mivorio.dev476632.app488330;

/**
 * Reads a stream server's Shoutcast status page (7.html): a body of the form
 * "currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,song".
 */
public final class MetadataFactory {
    /** Told the outcome of a track info lookup, on the main thread. */
    public interface MetadataListener {
        void onMetadataReady(TrackStats trackStats);

        /** The status page of the stream at this address is not in the expected form. */
        void onBadHtmlFound(String html);

        /** The server of the stream at this address could not be reached. */
        void onConnecting(String html);

        void onOldMetadataDetected();
    }

    /**
     * @return the statistics, or null when the page is not a status page
     */
    static TrackStats parseStatusPage(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackStats stats = new TrackStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.serverStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.currentSong = fields[6].trim();
        return stats;
    }
}
