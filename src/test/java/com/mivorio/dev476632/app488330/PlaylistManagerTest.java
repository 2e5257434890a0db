/*
 * Drives Podcast13429_PlaylistManager as a started service through ServiceHost; the tests use its
 * await, find and broadcasts to wait for and inspect what the manager broadcasts. Feed tests start
 * PodcastHost, which serves the podcast feed on a fixed local port. expand first hands the manager
 * a template playlist, then sends EXPAND with the resource ids of the track arrays. load builds a
 * LOAD intent with a maximum file age. Other tests cover feed parsing, Playlist navigation under
 * the repeat and shuffle modes, identity and lookup, and the Parcel round trip of AudioItem.
 */
package com.mivorio.dev476632.app488330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * M prefixes the manager's action and broadcast names and X prefixes its extra keys; the two
     * differ in the Podcast13429 segment.
     */
    static final String M = "com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.";
    static final String X = "com.mivorio.dev476632.app488330.PlaylistManager.extra.";
    /**
     * Episode URIs from the served feed resolve under this base.
     */
    static final String FEED = "http://127.0.0.1:47800/podcast/";

    HttpServer podcastHost;
    ServiceHost host;

    void startHosts() throws Exception {
        podcastHost = PodcastHost.start(new File("stubs/podcast-host").getAbsoluteFile());
        // The actions listed are the ones these tests wait for or look up.
        host = new ServiceHost(M + "broadcast.PLAYLIST_LOADED", M + "broadcast.PLAYLIST_NOT_LOADED",
                M + "broadcast.PLAYLIST_EXPANDED", M + "broadcast.PLAYLIST_SAVED", M + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        // podcastHost stays null in a test that never calls startHosts, such as
        // unreachableFeedEndsInErrorExpanding.
        if (podcastHost != null) {
            podcastHost.stop(0);
        }
    }

    static Playlist template() {
        // The cast selects the Context overload of the builder, which is given null here.
        Playlist.Builder builder = new Playlist.Builder((android.content.Context) null);
        builder.key = "Podcast13429/podcast_playlist_0";
        builder.id = "com.mivorio.dev476632.app488330.Podcast13429_Episode";
        return builder.build();
    }

    void expand() throws Exception {
        // The template goes to the manager first; the expanded playlist still matches it, so it
        // keeps the template's key and id.
        Podcast13429_PlaylistManager.CopyPlaylist(template());
        Intent intent = new Intent(M + "action.EXPAND");
        intent.putExtra(X + "FILES_RES_ID", R.array.Podcast13429_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Podcast13429_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast13429_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast13429_track_types);
        intent.putExtra(X + "FILENAME", "Podcast13429_playlist.json");
        // With SAVE_AFTER_EXPANDING, PLAYLIST_SAVED follows PLAYLIST_EXPANDED, and the tests await
        // them in that order.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        host.start(Podcast13429_PlaylistManager.class, intent);
    }

    Intent load(long maxAge) {
        Intent intent = Podcast13429_PlaylistManager.buildLoadIntent(host.app, "Podcast13429_playlist.json");
        // A saved file older than this many milliseconds is not used, and the manager broadcasts
        // PLAYLIST_NOT_LOADED.
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandFetchesTheFeedThenSaves() throws Exception {
        startHosts();
        assertTrue(Playlist.isExpandable(host.app));
        expand();
        host.await(M + "broadcast.PLAYLIST_EXPANDED");
        host.await(M + "broadcast.PLAYLIST_SAVED");
        Playlist playlist = Podcast13429_PlaylistManager.getPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("Episode 1: A", playlist.getItem(0).title);
        assertEquals(FEED + "episode3.wav", playlist.getUri(2));
        assertEquals("Stand-in Host", playlist.getItem(1).artist);
        // Durations are whole seconds, as the 1:02:03 case in the parser test also shows.
        assertEquals(1, playlist.getItem(1).duration);
        assertEquals(AudioItem.Type.REMOTE_FILE, playlist.getItem(0).type);
        assertTrue(playlist.matches(template()));
        assertTrue(Podcast13429_PlaylistManager.isSaved(host.app));
    }

    @Test
    public void loadTakesAFreshSavedFileOnly() throws Exception {
        startHosts();
        // 86400000 ms is one day; no file has been saved yet, so the load fails with
        // PLAYLIST_NOT_LOADED.
        host.start(Podcast13429_PlaylistManager.class, load(86400000L));
        host.await(M + "broadcast.PLAYLIST_NOT_LOADED");

        expand();
        host.await(M + "broadcast.PLAYLIST_SAVED");
        Playlist saved = Podcast13429_PlaylistManager.getPlaylist();
        // Clearing the recorded broadcasts makes the next await see only the new answer, not the
        // earlier NOT_LOADED.
        host.broadcasts.clear();
        host.start(Podcast13429_PlaylistManager.class, load(86400000L));
        host.await(M + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Podcast13429_PlaylistManager.getPlaylist();
        assertEquals(saved.items, loaded.items);
        assertTrue(loaded.matches(saved));

        host.broadcasts.clear();
        // Backdating the file by two days makes it older than the one-day limit, so the same load
        // is now refused.
        host.app.getFileStreamPath("Podcast13429_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        host.start(Podcast13429_PlaylistManager.class, load(86400000L));
        host.await(M + "broadcast.PLAYLIST_NOT_LOADED");
    }

    @Test
    public void saveWritesThePlaylistGiven() throws Exception {
        startHosts();
        Playlist playlist = template();
        playlist.items.add(item("http://a/1.mp3", "One"));
        playlist.items.add(item("http://a/2.mp3", "Two"));
        // The current index of 1 must survive the save; it is compared after reading back.
        playlist.setCurrentIndex(1);
        Podcast13429_PlaylistManager.CopyPlaylist(playlist);
        Intent save = new Intent(M + "action.SAVE");
        save.putExtra(X + "FILENAME", "saved.json");
        host.start(Podcast13429_PlaylistManager.class, save);
        host.await(M + "broadcast.PLAYLIST_SAVED");
        // Parsing the file from disk with fromJson checks what was written, not the copy held in
        // memory.
        Playlist read = Podcast13429_PlaylistManager.fromJson(new org.json.JSONObject(new String(
                java.nio.file.Files.readAllBytes(host.app.getFileStreamPath("saved.json").toPath()), "UTF-8")));
        assertEquals(playlist.items, read.items);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(playlist.key, read.key);
    }

    @Test
    public void unreachableFeedEndsInErrorExpanding() throws Exception {
        // startHosts is not called, so nothing serves the feed address and the expansion fails.
        host = new ServiceHost(M + "broadcast.ERROR", M + "broadcast.PLAYLIST_EXPANDED");
        expand();
        // The STATUS extra carries the status name, and getStatus reports the same status
        // afterwards.
        assertEquals("ERROR_EXPANDING", host.await(M + "broadcast.ERROR").getStringExtra(X + "STATUS"));
        assertNull(host.find(M + "broadcast.PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast13429_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void feedParserSkipsItemsWithoutEnclosureAndRejectsBrokenXml() throws Exception {
        // The first item has no enclosure and is dropped; the second has a relative enclosure URL
        // and an h:m:s duration.
        String feed = "<rss><channel><title>Show</title><item><title>No audio</title></item>"
                + "<item><title>Ok</title><enclosure url='/e.mp3'/><itunes:duration>1:02:03</itunes:duration></item>"
                + "</channel></rss>";
        List<AudioItem> items = Podcast13429_PlaylistManager.parseFeed(feed.getBytes(), "http://h/feed.xml");
        assertEquals(1, items.size());
        assertEquals("http://h/e.mp3", items.get(0).uri);
        // The album comes from the channel title.
        assertEquals("Show", items.get(0).album);
        // 1:02:03 is 3600 + 120 + 3 = 3723 seconds.
        assertEquals(3723, items.get(0).duration);
        try {
            // An unclosed item must raise XmlPullParserException; the AssertionError is reached
            // only if parsing succeeds.
            Podcast13429_PlaylistManager.parseFeed("<rss><item></rss>".getBytes(), "http://h/");
            throw new AssertionError("broken feed parsed");
        } catch (XmlPullParserException expected) {
        }
    }

    static AudioItem item(String uri, String title) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        return builder.build();
    }

    /**
     * Three items in sequential order with the last index, 2, current, so every call starts at the
     * end of the list.
     */
    static Playlist three(Playlist.RepeatMode mode) {
        Playlist playlist = template();
        playlist.items = new ArrayList<>(Arrays.asList(item("u0", "a"), item("u1", "b"), item("u2", "c")));
        playlist.repeatMode = mode;
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // At the end of the list, AUTO under OFF gives -1, while MANUAL wraps to 0. ALL_TRACKS
        // wraps automatically, and ONE_TRACK stays on 2 for AUTO but moves on to 0 for MANUAL.
        assertEquals(-1, three(Playlist.RepeatMode.OFF).next(Playlist.Advance.AUTO));
        assertEquals(0, three(Playlist.RepeatMode.OFF).next(Playlist.Advance.MANUAL));
        assertEquals(0, three(Playlist.RepeatMode.ALL_TRACKS).next(Playlist.Advance.AUTO));
        assertEquals(2, three(Playlist.RepeatMode.ONE_TRACK).next(Playlist.Advance.AUTO));
        assertEquals(0, three(Playlist.RepeatMode.ONE_TRACK).next(Playlist.Advance.MANUAL));
        Playlist playlist = three(Playlist.RepeatMode.OFF);
        // previous updates the current index, so repeated calls step 2 to 1 to 0 and then wrap
        // back to 2.
        assertEquals(1, playlist.previous());
        assertEquals(0, playlist.previous());
        assertEquals(2, playlist.previous());
        Playlist shuffled = three(Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Across twenty shuffled steps, next never returns the current index and always gives a
        // valid one; it also moves the current index, which is read again on each pass.
        for (int i = 0; i < 20; i++) {
            int before = shuffled.getCurrentIndex();
            int after = shuffled.next(Playlist.Advance.AUTO);
            assertTrue(after != before && shuffled.isValidIndex(after));
        }
    }

    @Test
    public void playlistIdentityLookupAndItemParcel() {
        Playlist playlist = three(Playlist.RepeatMode.OFF);
        Playlist other = template();
        assertTrue(playlist.matches(other));
        other.id = "other";
        assertFalse(playlist.matches(other));
        // indexOf looks items up by URI and gives -1 when nothing matches.
        assertEquals(1, playlist.indexOf("u1"));
        assertEquals(-1, playlist.indexOf("missing"));
        assertTrue(playlist.isCurrent(2));
        // An index past the end gives null rather than throwing.
        assertNull(playlist.getItem(3));

        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "http://a/x.mp3";
        builder.title = "X";
        // DateParser reads this date form, and it returns null for "yesterday".
        builder.pubDate = "Mon, 14 Dec 2026 09:00:00 +0000";
        builder.duration = 61;
        builder.type = AudioItem.Type.LIVE_STREAM;
        AudioItem item = builder.build();
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, since writing leaves the position at the end.
        parcel.setDataPosition(0);
        AudioItem read = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, read);
        assertTrue(read.type.isLiveStream());
        assertNotNull(DateParser.parse(read.pubDate));
        assertNull(DateParser.parse("yesterday"));
    }
}
