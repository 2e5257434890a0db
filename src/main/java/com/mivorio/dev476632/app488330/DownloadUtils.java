package com.mivorio.dev476632.app488330;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class DownloadUtils {

    /**
     * Told of a running download; it sets the read buffer and can stop the download.
     */
    public interface DownloadCallback {
        int getBufferSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long bytesReceived);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens a GET request and reads the response status.
     *
     * @throws FileNotFoundException when the server answers with an error status
     */
    public static HttpURLConnection openConnection(String url, String acceptHeaderValue, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeaderValue != null) {
            connection.setRequestProperty("Accept", acceptHeaderValue);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + code + " " + url);
        }
        return connection;
    }

    /**
     * @return true when the response's MIME type (parameters left off) is one of the given ones
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : mimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. When the callback stops the download, the partial file is
     * deleted; so is a file that could not be written whole.
     */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        callback.setTotalBytes(connection.getContentLengthLong());
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[callback.getBufferSize()];
            long received = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                received += count;
                if (callback.onProgress(received)) {
                    return;
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
