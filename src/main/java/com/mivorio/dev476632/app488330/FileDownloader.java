package com.mivorio.dev476632.app488330;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the IntentService
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Start time of the running download, taken from TIMESTAMP. 0 means unknown and matches any
     * cancel request.
     */
    private volatile long timestamp;
    private volatile String currentUrl;
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download a remote file from {@code source} to {@code destination}.
     *
     * @param source The remote file to download
     * @param destination The local file name where to save it, or a directory to save it in
     * @param accceptHeaderValue The value for the "Accept" request header
     * @param unacceptableMimeTypes MIME types that should NOT be accepted
     * @param overwrite true if destination should be overwritten if it exists, false if not
     * @throws IllegalArgumentException if {@code destination} is a directory and no file name
     *             can be determined
     * @return A reference to the downloaded file or null on error
     */
    private File downloadFile(String source, String destination, String accceptHeaderValue,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File file;
        if (source != null && destination != null) {
            file = new File(destination);
        } else {
            return null;
        }
        // A directory destination gets a file name guessed from the URL. This
        // IllegalArgumentException is not caught below and escapes onHandleIntent.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(source, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // An existing file is returned without any request, and the caller still broadcasts it as
        // finished.
        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however many
                // times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire only loses the lock, and the download goes ahead.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String filePath = file.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev476632.app488330.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // Every broadcast carries the request's extras, so receivers can tell which
                // request it belongs to.
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", source);
            broadcastIntent.putExtra("com.mivorio.dev476632.app488330.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(broadcastIntent);

            progressListener = new DownloadProgressListener(source, new Intent(originalIntent));

            if (source == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadUtils.openConnection(
                    source,                                 // the file to download
                    accceptHeaderValue,                     // the accept header value
                    null,
                    30000,
                    60000
            );
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // The server answered with a content type we do not accept.
                    // Throw FileNotFoundException to indicate failure
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                DownloadUtils.saveToFile(connection, file, progressListener);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(source, e.getMessage(), originalIntent);
        } finally {
            // release the WifiLock
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    final class DownloadProgressListener implements DownloadUtils.DownloadCallback {

        volatile boolean cancelled;
        private Intent originalIntent;
        private long totalBytes;
        private String url;

        DownloadProgressListener(String url, Intent originalIntent) {
            this.url = url;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Example: a 100 MiB total gives 5 MiB, while 10 MiB gives 0.5 MiB, which is raised to
            // 2 MiB. Before setTotalBytes runs, 0 yields 2 MiB.
            double d = totalBytes;
            Double.isNaN(d);
            // 5% of the total size, but at least 2 MiB.
            return Math.max((int) (d * 0.05d), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long bytesReceived) {
            // After cancellation no more progress broadcasts go out, and the flag is returned to
            // the caller.
            if (!cancelled) {
                broadcastProgress(url, bytesReceived, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Broadcast a cancelled download to all receivers.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app488330.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the failed result of downloading {@code fromUrl} to all receivers.
     */
    private void broadcastError(String fromUrl, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app488330.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev476632.app488330.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the successful download of {@code fromUri} into {@code path} to all
     * interested receivers.
     */
    private void broadcastFinished(String fromUri, String path, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app488330.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev476632.app488330.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a progress update of the download of {@code fromUri} to all receivers.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app488330.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev476632.app488330.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev476632.app488330.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so a download still running sees the cancel through
        // onProgress.
        cancelled = true;

        // Tell a running download to stop
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already applied or ignored a cancel. It is queued only so that the
        // service stops once the downloads queued before it are done.
        if ("com.mivorio.dev476632.app488330.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        currentUrl = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev476632.app488330.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.TO_PATH");
        String acceptHeaderValue = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra("com.mivorio.dev476632.app488330.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extras are absent, timestamp defaults to 0 and overwrite to true.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev476632.app488330.extra.OVERWRITE", true);

        if (currentUrl != null && toPath != null) {
            File f = downloadFile(currentUrl, toPath, acceptHeaderValue, unacceptableMimeTypes, overwrite, intent);
            // Cancel is checked first, so a cancelled download is never reported as finished. A
            // null result without cancel sends nothing here, because downloadFile already
            // broadcast the IOException.
            if (cancelled) {
                broadcastCancelled(currentUrl, intent);
            } else if (f != null) {
                broadcastFinished(currentUrl, f.getAbsolutePath(), intent);
            }
        } else {
            // With a missing URL or path, the error broadcast may carry a null FROM_URI.
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev476632.app488330.FileDownloader.action.CANCEL")) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev476632.app488330.extra.TIMESTAMP", 0);
                // A cancel older than the running download is ignored. Example: for a download
                // stamped 1000, a cancel at 900 is ignored and one at 1000 or later applies. A 0
                // on either side always matches.
                boolean match = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A null FROM_URI cancels whatever is running and an empty one cancels nothing.
                // Otherwise the URI must equal the current URL.
                if (fromUrl == null || (fromUrl.length() > 0 && fromUrl.equals(currentUrl) && match)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUrl, intent);
                }
            }
        }
        // Cancel intents are queued too, so the downloads queued before them still run.
        return super.onStartCommand(intent, flags, startId);
    }
}
