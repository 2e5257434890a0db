/*
 * Robolectric tests of AudioCacheService and AudioCacheMap. Each test starts the service in a
 * ServiceHost that records the cache broadcasts listed in setUp, with episodes served by a
 * LoopbackServer. The tests cover downloads, cancellation, errors, deletion, states and positions,
 * saving and loading cache files, merging an older file, and the map's capacity. They wait on
 * recorded broadcasts with await or poll a condition with until, and clear host.broadcasts when
 * earlier broadcasts could match.
 */
package com.mivorio.dev476632.app488330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String B = "com.mivorio.dev476632.app488330.AudioCache.broadcast.";

    ServiceHost host;
    LoopbackServer server;
    AudioCacheService service;
    String uri;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(B + "DOWNLOADED", B + "DOWNLOADING", B + "ALREADY_IN_CACHE", B + "DELETED",
                B + "STATUS_CHANGE", B + "SAVED", B + "LOADED", B + "ERROR", B + "CANCELLED");
        // Serves 3000 bytes with status 200, the size the download test checks on disk.
        server = new LoopbackServer().serve("/ep1.mp3", 200, "audio/mpeg", new byte[3000]);
        uri = server.url("/ep1.mp3");
        service = host.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START));
    }

    @After
    public void tearDown() {
        server.close();
    }

    Intent action(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        return intent;
    }

    /**
     * Leaves uri downloaded and clears the recorded broadcasts, so a later await cannot match this
     * download's broadcasts.
     */
    void download() throws Exception {
        assertTrue(service.startDownload(uri, false));
        host.await(B + "DOWNLOADED");
        host.broadcasts.clear();
    }

    @Test
    public void downloadIntentFetchesEpisodeAndSendsAutoplay() throws Exception {
        service.switchTo("test_cache.dat");
        Intent download = action(AudioCacheService.ACTION_DOWNLOAD);
        download.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
        download.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        host.start(AudioCacheService.class, download);

        Intent done = host.await(B + "DOWNLOADED");
        // The DOWNLOADED broadcast names the cached file's path, and the file holds all 3000
        // bytes. The autoplay PendingIntent has fired as the first broadcast.
        assertEquals(service.getFilePath(uri), done.getStringExtra("com.mivorio.dev476632.app488330.extra.TO_PATH"));
        assertEquals(3000, new File(service.getFilePath(uri)).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(uri));
        assertTrue(service.isCached(uri));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached episode still returns true. It answers ALREADY_IN_CACHE,
        // starts no service and leaves the service out of the foreground.
        assertTrue(service.startDownload(uri, false));
        host.await(B + "ALREADY_IN_CACHE");
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The slow path holds back its second half until release counts down, so the download
        // stays in DOWNLOADING while it is cancelled.
        server.serveInTwoHalves("/slow.mp3", release);
        uri = server.url("/slow.mp3");
        service.startDownload(uri, false);
        host.until("downloading", () -> service.getState(uri) == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        // host.runStarted runs before the release, so whatever cancelDownload started acts while
        // the transfer is still held.
        host.runStarted();
        release.countDown();
        host.until("cancelled", () -> service.getState(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void failedDownloadReportsTheReasonWithItsUri() throws Exception {
        server.serve("/missing.mp3", 404, "text/plain", new byte[0]);
        uri = server.url("/missing.mp3");
        assertTrue(service.startDownload(uri, false));
        Intent error = host.await(B + "ERROR");
        assertEquals(uri, error.getStringExtra("com.mivorio.dev476632.app488330.extra.FILE"));
        // The message names the failing path, and the state becomes ERROR.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("/missing.mp3"));
        assertEquals(CacheItem.CacheState.ERROR, service.getState(uri));
    }

    @Test
    public void offlineDeleteRemovesTheCachedFileAndDownloadTakesNoForeground() throws Exception {
        download();
        String path = service.getFilePath(uri);
        // With no active network, a new download is refused and takes no foreground, while
        // deleting an already cached file still works.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload("http://127.0.0.1/other.mp3", false));
        assertTrue(shadowOf(service).isForegroundStopped());
        // delete returns false for a uri the cache does not track.
        assertFalse(service.delete("http://127.0.0.1/unknown.mp3"));
        host.start(AudioCacheService.class, action(AudioCacheService.ACTION_DELETE_FILE));
        assertEquals(path, host.await(B + "DELETED").getStringExtra("com.mivorio.dev476632.app488330.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void statesAndPositionsAreKeptAndChangesBroadcast() throws Exception {
        // An untracked uri reads as -1.
        assertEquals(-1, service.getValue(uri));
        service.setValue(uri, 4200);
        assertEquals(4200, service.getValue(uri));
        service.setState(uri, CacheItem.CacheState.PAUSED);
        assertEquals(CacheItem.CacheState.PAUSED, service.getState(uri));
        // A state change broadcasts STATUS_CHANGE with the state's name in EXTRA_STATUS.
        assertEquals("PAUSED", host.await(B + "STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_STATUS));
        host.broadcasts.clear();
        // Setting a value together with the unchanged state PAUSED must send no STATUS_CHANGE; the
        // until call, whose condition already holds, runs before that check.
        service.setValue(uri, 10, CacheItem.CacheState.PAUSED);
        host.until("idle", () -> true);
        assertNull(host.find(B + "STATUS_CHANGE"));
        assertEquals(10, service.getValue(uri));
    }

    @Test
    public void saveThenSwitchToLoadsTheEntriesBack() throws Exception {
        service.switchTo("persist.dat");
        // Switching to persist.dat answers ERROR here, which is awaited before any entries are
        // set.
        host.await(B + "ERROR");
        service.setValue(uri, 1234, CacheItem.CacheState.STOPPED);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE);
        host.start(AudioCacheService.class, save);
        // A change made while the save runs is still unsaved when it ends.
        Thread.sleep(5);
        service.setState("http://127.0.0.1/other.mp3", CacheItem.CacheState.PAUSED);
        Thread.sleep(5);
        // After SAVED, requestSave starts AudioCacheSaver, because the change made during the save
        // is still unsaved.
        assertEquals("persist.dat", host.await(B + "SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheService.requestSave(host.app, service);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

        // Dropping the map kept for persist.dat and the running services makes host.start create a
        // new service, so the values checked below come from the file, as the LOADED broadcast
        // shows.
        AudioCacheService.putCacheMap("persist.dat", null);
        host.running.clear();
        service = host.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START));
        service.switchTo("persist.dat");
        host.await(B + "LOADED");
        assertEquals(1234, service.getValue(uri));
        assertEquals(CacheItem.CacheState.STOPPED, service.getState(uri));
    }

    @Test
    public void loadForMergeFoldsAnOlderFileInOnce() throws Exception {
        // An older cache file with capacity 8, written by AudioCacheSaver, holds one position that
        // the current file lacks.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setValue("http://old/ep.mp3", 77);
        AudioCacheSaver.save(host.app, "audio_cache.dat", old);
        service.switchTo("current.dat");
        service.setValue(uri, 5);

        service.loadForMerge("audio_cache.dat");
        // The merge keeps both sides: the old file's 77 and the current 5 are both present, and
        // the old file is then deleted.
        assertEquals("audio_cache.dat", host.await(B + "LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(77, service.getValue("http://old/ep.mp3"));
        assertEquals(5, service.getValue(uri));
        host.until("old file deleted", () -> !host.app.getFileStreamPath("audio_cache.dat").exists());

        // With the old file gone, a second merge starts no service.
        service.loadForMerge("audio_cache.dat");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadFinishedAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        service.switchTo("first.dat");
        // The download starts while first.dat is current and finishes after the switch to
        // second.dat.
        assertTrue(service.startDownload(uri, false));
        service.switchTo("second.dat");
        host.await(B + "DOWNLOADED");
        // Polls first.dat until it records uri as cached, reading it with capacity 8; any read
        // error counts as not yet.
        host.until("first.dat updated", () -> {
            try (FileInputStream in = new FileInputStream(host.app.getFileStreamPath("first.dat"))) {
                return AudioCacheMap.readFrom(in, 8).isCached(uri);
            } catch (Exception e) {
                return false;
            }
        });
        // The map for second.dat never tracks the episode.
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void unreadableCacheFileIsAnError() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("broken.dat", 0)) {
            out.write("not a cache".getBytes());
        }
        service.switchTo("broken.dat");
        // A file that is not a cache answers ERROR and never LOADED.
        assertEquals("", host.await(B + "ERROR").getStringExtra("com.mivorio.dev476632.app488330.extra.FILE"));
        assertNull(host.find(B + "LOADED"));
    }

    @Test
    public void mapDropsEldestEntryAndItsFilePastCapacity() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The callback records each evicted uri, with " failed" appended when its file
        // could not be deleted.
        AudioCacheMap map = new AudioCacheMap(2, (u, path, ok) -> deleted.add(u + (ok ? "" : " failed")));
        new File(map.getDirectory()).mkdirs();
        for (String u : new String[]{"a", "b"}) {
            map.setFileName(u, u + ".mp3");
            map.setFlag(u, true);
            new File(map.getFilePath(u)).createNewFile();
        }
        // Reading a touches it, so b becomes the eldest entry; adding c then evicts b rather than
        // a and deletes b.mp3.
        map.getValue("a");
        map.setValue("c", 1);
        assertEquals(2, map.size());
        assertFalse(map.isTracked("b"));
        assertEquals(List.of("b"), deleted);
        assertFalse(new File(map.getDirectory(), "b.mp3").exists());

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setValue("a", 99);
        other.setValue("x", 3);
        // The merge takes the other map's values, 99 for a and 3 for the new x, while a keeps the
        // cached flag it already had.
        map.merge(other);
        assertEquals(99, map.getValue("a"));
        assertEquals(3, map.getValue("x"));
        assertTrue(map.isCached("a"));
    }
}
