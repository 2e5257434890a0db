package com.mivorio.dev476632.app488330;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Looks up a track's details in the background and hands them to the listener; a failed lookup
 * hands over TrackStats.empty() after telling the listener what failed.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, TrackStats> {
    protected final MetadataFactory.MetadataListener listener;
    /** The address whose status page failed, null when none did. */
    String failedUri;
    boolean unreachable;

    protected InfoTask(MetadataFactory.MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackStats stats) {
        if (failedUri != null) {
            if (unreachable) {
                listener.onConnecting(failedUri);
            } else {
                listener.onBadHtmlFound(failedUri);
            }
        }
        listener.onMetadataReady(stats != null ? stats : TrackStats.empty());
    }

    /**
     * Reads the status page (7.html) of the server that serves the stream at uri.
     */
    TrackStats readStatusPage(String uri) {
        Uri stream = Uri.parse(uri);
        String page = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            HttpURLConnection connection = DownloadUtils.openConnection(page, "text/html", "Mozilla/5.0", 15000, 15000);
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1 && html.size() < 65536; ) {
                    html.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            TrackStats stats = MetadataFactory.parseStatusPage(html.toString("UTF-8"));
            if (stats == null) {
                failedUri = uri;
            }
            return stats;
        } catch (IOException | IllegalArgumentException e) {
            failedUri = uri;
            unreachable = true;
            return null;
        }
    }
}
