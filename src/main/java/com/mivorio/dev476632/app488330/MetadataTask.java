package com.mivorio.dev476632.app488330;

/**
 * A live stream's server statistics, from the status page of its server.
 */
public class MetadataTask extends InfoTask<String> {
    public MetadataTask(MetadataFactory.MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackStats doInBackground(String... uris) {
        return readStatusPage(uris[0]);
    }
}
