package com.mivorio.dev476632.app488330;

/**
 * A remote episode's details: its server's statistics when the server is a Shoutcast one. Other
 * hosts have no status page, which is no fault, so nothing but the episode's own texts shows.
 */
public class ShoutcastTask extends InfoTask<String> {
    public ShoutcastTask(MetadataFactory.MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackStats doInBackground(String... uris) {
        TrackStats stats = readStatusPage(uris[0]);
        failedUri = null;
        return stats;
    }
}
