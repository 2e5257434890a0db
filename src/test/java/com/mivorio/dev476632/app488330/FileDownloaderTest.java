/*
 * Checks FileDownloader against a LoopbackServer. Each test starts the service with an intent
 * naming a source URL and a target path, then waits for the broadcasts it sends. The host is built
 * from the five downloader broadcast actions, and await returns one of them once it has been sent,
 * so the assertions run after the download has ended. The tests cover a complete download, three
 * kinds of failure, and a cancel that must leave a queued second download running.
 */
package com.mivorio.dev476632.app488330;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix shared by extras and actions; broadcast actions append FileDownloader.broadcast. to
     * it.
     */
    static final String P = "com.mivorio.dev476632.app488330.";
    static final String BROADCAST = P + "FileDownloader.broadcast.";

    ServiceHost host;
    LoopbackServer server;
    File dest;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        server = new LoopbackServer();
        // Target file in the app's cache directory; the cancel test checks that it is gone
        // afterwards.
        dest = new File(host.app.getCacheDir(), "episode.mp3");
    }

    @After
    public void tearDown() {
        server.close();
    }

    static Intent request(String url, String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.TO_PATH", path);
        // The request extra is a tag that the tests expect echoed back on DOWNLOADING and
        // DOWNLOADED.
        intent.putExtra("request", "r1");
        return intent;
    }

    Intent await(String action) throws Exception {
        return host.await(BROADCAST + action);
    }

    boolean sent(String action) {
        return host.find(BROADCAST + action) != null;
    }

    @Test
    public void downloadsIntoPathWithBroadcasts() throws Exception {
        byte[] body = new byte[5000];
        // Each byte is its index cast to byte, so values run from 0 to 255 and repeat, and any
        // shifted or dropped chunk changes the file.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        server.serve("/ep.mp3", 200, "audio/mpeg", body);
        Robolectric.buildService(FileDownloader.class, request(server.url("/ep.mp3"), dest.getPath()))
                .create().startCommand(0, 1);

        // DOWNLOADED is awaited first; DOWNLOADING and PROGRESS are sent before it, so they are
        // read back afterwards.
        Intent done = await("DOWNLOADED");
        assertEquals(dest.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals("r1", done.getStringExtra("request"));
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        assertEquals("r1", await("DOWNLOADING").getStringExtra("request"));
        Intent progress = await("PROGRESS");
        // The PROGRESS broadcast read back reports the whole 5000-byte body against a 5000-byte
        // total.
        assertEquals(5000L, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(5000L, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void errorStatusUnacceptableTypeAndMissingPathSendError() throws Exception {
        server.serve("/missing.mp3", 404, "text/plain", "gone".getBytes());
        Robolectric.buildService(FileDownloader.class, request(server.url("/missing.mp3"), dest.getPath()))
                .create().startCommand(0, 1);
        assertEquals(server.url("/missing.mp3"), await("ERROR").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(sent("DOWNLOADED"));

        // Clearing the record between cases keeps await and sent from seeing the previous
        // download's broadcasts.
        host.broadcasts.clear();
        // The served type carries a charset parameter while the unacceptable list holds the bare
        // type, and the test still expects the download to be refused.
        server.serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        Intent html = request(server.url("/page"), dest.getPath());
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        html.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        Robolectric.buildService(FileDownloader.class, html).create().startCommand(0, 1);
        assertEquals("Unacceptable content-type.", await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(sent("DOWNLOADED"));

        host.broadcasts.clear();
        // A null target path yields the invalid-parameters message.
        Robolectric.buildService(FileDownloader.class, request(server.url("/page"), null)).create().startCommand(0, 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch cancelSent = new CountDownLatch(1);
        // The server holds back the second half of the body until the latch is counted down, so
        // the download is still running while the cancels are sent.
        server.serveInTwoHalves("/long.mp3", cancelSent);
        String url = server.url("/long.mp3");
        FileDownloader service = Robolectric.buildService(FileDownloader.class, request(url, dest.getPath()))
                .create().startCommand(0, 1).get();
        await("PROGRESS");

        // A cancel for another file is ignored, and the one for the running file leaves the
        // download queued behind it to run.
        Intent other = new Intent(P + "FileDownloader.action.CANCEL");
        other.putExtra(P + "extra.FROM_URI", server.url("/other.mp3"));
        // Start ids 2 to 4 follow the first download's id 1.
        service.onStartCommand(other, 0, 2);
        server.serve("/next.mp3", 200, "audio/mpeg", new byte[10]);
        File next = new File(host.app.getCacheDir(), "next.mp3");
        service.onStartCommand(request(server.url("/next.mp3"), next.getPath()), 0, 3);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", url);
        service.onStartCommand(cancel, 0, 4);
        // The queued next.mp3 download keeps the service from stopping itself after the cancel.
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The held half is released only after the cancel has been queued, so the worker sees the
        // cancel mid-download.
        cancelSent.countDown();

        assertEquals(url, await("CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(next.getAbsolutePath(), await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(sent("ERROR"));
        // The partly written target file must be gone after the cancel.
        assertFalse(dest.exists());
    }
}
