/*
 * Exercises the episode detail screen together with its real services. A local podcast host serves
 * the stub feed folder over HTTP, and a ServiceHost routes the screen's AudioService and
 * AudioCacheService start intents to running instances. Before each screen opens, the playlist
 * parsed from the same feed.xml is copied into the playlist manager, and the screen is then built
 * with a TRACK_INDEX extra. Work moves between the main looper and started services, so idle
 * alternates looper drains with runStarted, and host.until polls for states that downloads reach.
 * Tests act through views, toolbar options and the play button's context menu, then check views,
 * player state and the positions the cache keeps per URI.
 */
package com.mivorio.dev476632.app488330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class EpisodeTest {
    /**
     * Passed to parseFeed as the address the feed was read from.
     */
    static final String FEED = "http://127.0.0.1:47800/podcast/feed.xml";

    HttpServer podcastHost;
    ServiceHost host;
    Playlist playlist;
    ActivityController<Podcast13429_Episode> controller;
    Podcast13429_Episode activity;

    @Before
    public void setUp() throws Exception {
        File folder = new File("stubs/podcast-host").getAbsoluteFile();
        podcastHost = PodcastHost.start(folder);
        host = new ServiceHost();
        // Binds each service class to the start actions it should receive, so intents with those
        // actions reach the instances that audio() and cache() return.
        host.bind(AudioService.class, "com.mivorio.dev476632.app488330.audio.action.START",
                "com.mivorio.dev476632.app488330.audio.action.PLAY");
        host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        // Every source reports a 60-second length, which is long enough for the 30-second and
        // 12-second positions used below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Reports external storage as mounted for every test.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        playlist = PlaylistManagerTest.template();
        playlist.items.addAll(Podcast13429_PlaylistManager.parseFeed(Files.readAllBytes(new File(folder, "feed.xml").toPath()), FEED));
    }

    @After
    public void tearDown() {
        podcastHost.stop(0);
    }

    /** As the list screen opens it. */
    void open(int index) throws Exception {
        // The copy comes before the activity is built, so the screen finds the episode when it is
        // created.
        Podcast13429_PlaylistManager.CopyPlaylist(playlist);
        Intent intent = new Intent(host.app, Podcast13429_Episode.class).putExtra("TRACK_INDEX", index);
        controller = Robolectric.buildActivity(Podcast13429_Episode.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Three rounds of draining the looper and running started services let a chain of intent,
     * service work and broadcast settle, and a final drain delivers the last broadcasts.
     */
    void idle() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            host.runStarted();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String uri(int index) {
        return playlist.getUri(index);
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Clicks a view and then settles the services, so the state the click started is visible to
     * the next assertion.
     */
    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        idle();
    }

    MenuItem option(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * A fresh menu is built on each call, so its items reflect the player and cache state at that
     * moment.
     */
    ContextMenuBuilder playMenu() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.play), null);
        return menu;
    }

    /**
     * Fails, naming the item id, if the current state does not offer that item.
     */
    void select(int id) throws Exception {
        MenuItem item = playMenu().findItem(id);
        assertNotNull("no context item " + id, item);
        activity.onContextItemSelected(item);
        idle();
    }

    @Test
    public void opensTheEpisodeItIsGiven() throws Exception {
        open(1);
        assertEquals("Episode 2: C", text(R.id.title_text));
        // Index 1 is the second of the feed's three items.
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(shown(R.id.date_text) && text(R.id.date_text).length() > 0);
        assertEquals("A half-second tone at 523 Hz.", text(R.id.description_text));
        // The total time is shown before anything plays, so it does not come from the shadow
        // player's 60 seconds.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.artist_text));
        assertEquals("Stand-in Host", text(R.id.artist_text));
    }

    @Test
    public void playStreamsPauseAndSeekSavesThePosition() throws Exception {
        open(0);
        click(R.id.play);
        assertTrue(audio().isPlaying() && audio().isStreaming());
        assertEquals(0, audio().currentTrackIndex);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Playing", text(R.id.status_text));
        // Up to four half-second steps: while playing, the current time is expected to hide within
        // two seconds, and pausing shows it again.
        for (int i = 0; i < 4 && shown(R.id.time_current); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertFalse(shown(R.id.time_current));

        click(R.id.pause);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertEquals("Playing", text(R.id.status_text));
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // setProgress reports the change as not made by the user, so the listener is called by
        // hand with fromUser true, as a drag would call it.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, audio().getCurrentPosition());
        // The seek is also stored as the episode's position in the cache.
        assertEquals(30000, cache().getValue(uri(0)));

        // With the screen gone, the service moves to track 1 directly, so episode 0 is no longer
        // current and reopening it must read the 30-second position from the cache.
        controller.pause().stop().destroy();
        audio().onStartCommand(new Intent(audio().getPlayAction()).putExtra("com.mivorio.dev476632.app488330.extra.TRACK_INDEX", 1), 0, 99);
        idle();
        open(0);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void downloadModeDownloadsFirstThenPlaysTheFile() throws Exception {
        // In the DOWNLOAD play mode, the first press is expected to fetch the file and leave the
        // player stopped, and a second press plays the local copy.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("play_mode", "DOWNLOAD").commit();
        open(2);
        click(R.id.play);
        host.until("downloaded", () -> "Downloaded".equals(text(R.id.status_text)));
        assertTrue(cache().isCached(uri(2)));
        assertTrue(audio().isStopped());
        assertFalse(shown(R.id.download_progress));

        click(R.id.play);
        assertTrue(audio().isPlaying() && audio().isPlayingLocal());
    }

    @Test
    public void downloadInACacheFileLoadedAfterOpeningShowsDelete() throws Exception {
        // The cache file is saved before the screen opens, and the delete option appears only once
        // the saved map has been loaded, so the test waits for it instead of checking at once.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setFileName(uri(0), "episode1.wav");
        saved.setFlag(uri(0), true);
        AudioCacheSaver.save(host.app, "Podcast13429_cache.dat", saved);
        open(0);
        host.until("delete shown", () -> option(R.id.delete).isVisible());
        assertFalse(option(R.id.download).isVisible());
    }

    @Test
    public void whileAnotherEpisodePlaysThisOneKeepsItsOwnPositionAndStatus() throws Exception {
        // Another episode, track 1, is playing from 12 seconds before this screen opens on episode
        // 0.
        audio().setPlaylist(playlist);
        audio().onStartCommand(new Intent(audio().getPlayAction()).putExtra("com.mivorio.dev476632.app488330.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev476632.app488330.extra.SEEK_TO", 12000), 0, 99);
        open(0);
        assertTrue(audio().isPlaying() && audio().getCurrentPosition() >= 12000);
        activity.onOptionsItemSelected(option(R.id.download));
        host.until("downloaded", () -> cache().isCached(uri(0)));
        idle();
        // Downloading episode 0 while another episode plays leaves its stored position at -1.
        assertEquals(-1, cache().getValue(uri(0)));

        activity.onOptionsItemSelected(option(R.id.delete));
        host.until("deleted message", () -> "Download deleted".equals(text(R.id.status_text)));
        // The deleted message clears itself after a delay shorter than the 4.6 seconds advanced
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void optionsMenuFollowsTheCacheState() throws Exception {
        open(0);
        assertTrue(option(R.id.download).isVisible());
        assertFalse(option(R.id.delete).isVisible());
        activity.onOptionsItemSelected(option(R.id.download));
        host.until("downloaded", () -> cache().isCached(uri(0)));
        idle();
        assertFalse(option(R.id.download).isVisible());
        assertTrue(option(R.id.delete).isVisible());

        activity.onOptionsItemSelected(option(R.id.delete));
        host.until("deleted message", () -> "Download deleted".equals(text(R.id.status_text)));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
        assertEquals("", text(R.id.status_text));

        // With nothing playing, going to the current track only shows a toast.
        activity.onOptionsItemSelected(option(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(option(R.id.share));
        String share = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The share text must name the episode and end with its URI.
        assertTrue(share, share.startsWith("Listening to Episode 1: A (Stand-in Host, Stand-in Podcast, ")
                && share.endsWith(") " + uri(0)) && share.indexOf("2026") == share.lastIndexOf("2026"));
        activity.onOptionsItemSelected(option(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.play);
        audio().seekTo(5000);
        // Rewind returns the 5-second position to 0.
        activity.onOptionsItemSelected(option(R.id.rewind));
        idle();
        assertEquals(0, audio().getCurrentPosition());
        click(R.id.pause);
        activity.onOptionsItemSelected(option(R.id.stop));
        idle();
        assertTrue(audio().isStopped());
        assertEquals("", text(R.id.status_text));

        // Setting both the service index and the playlist's current index makes track 2 current
        // without playing it.
        audio().currentTrackIndex = 2;
        playlist = audio().getPlaylist();
        playlist.setCurrentIndex(2);
        activity.onOptionsItemSelected(option(R.id.goto_current_track));
        assertEquals("Episode 3: E", text(R.id.title_text));
    }

    @Test
    public void playButtonContextMenuFollowsTheState() throws Exception {
        open(1);
        ContextMenuBuilder menu = playMenu();
        // Item 19 is absent here and is checked again once item 11 has played the downloaded file.
        assertNotNull(menu.findItem(11));
        assertNotNull(menu.findItem(12));
        assertNotNull(menu.findItem(14));
        assertNull(menu.findItem(19));

        select(14);
        assertTrue(audio().isPlaying() && audio().isStreaming());
        select(16);
        assertTrue(audio().isPaused());
        select(17);
        assertTrue(audio().isStopped());

        // With the episode marked as downloading, item 13 is expected to start a FileDownloader
        // CANCEL. The state is then set to READY so that the later items see a finished download.
        cache().setState(uri(1), CacheItem.CacheState.DOWNLOADING);
        activity.onContextItemSelected(playMenu().findItem(13));
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.mivorio.dev476632.app488330.FileDownloader.action.CANCEL", cancel.getAction());
        cache().setState(uri(1), CacheItem.CacheState.READY);

        select(11);
        host.until("playing the download", () -> audio().isPlaying() && audio().isPlayingLocal());
        assertNull(playMenu().findItem(15));
        assertNotNull(playMenu().findItem(19));
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(3000);
        // The seekbar was set to 3 seconds just before, and item 18 is expected to bring the
        // position back to 0.
        select(18);
        assertEquals(0, audio().getCurrentPosition());
        select(17);
        select(15);
        assertTrue(audio().isPlaying() && audio().isPlayingLocal());
        select(19);
        host.until("deleted", () -> !cache().isCached(uri(1)));
    }

    @Test
    public void serviceBroadcastsUpdateTheScreen() throws Exception {
        open(0);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        // Broadcasts are sent directly, without the service, to check that the screen reacts to
        // each kind.
        broadcasts.sendBroadcast(new Intent("com.mivorio.dev476632.app488330.broadcast.TRACK_CHANGED")
                .putExtra("com.mivorio.dev476632.app488330.extra.TRACK_INDEX", 2));
        idle();
        assertEquals("Episode 3: E", text(R.id.title_text));

        click(R.id.play);
        // 65000 ms shows as 1:05 and is also stored as the position for that URI.
        broadcasts.sendBroadcast(new Intent("com.mivorio.dev476632.app488330.broadcast.POSITION_CHANGED")
                .putExtra("com.mivorio.dev476632.app488330.extra.FILE", uri(2))
                .putExtra("com.mivorio.dev476632.app488330.extra.SEEK_POSITION", 65000));
        idle();
        assertEquals("1:05", text(R.id.time_current));
        assertEquals(65000, cache().getValue(uri(2)));
        // An ERROR broadcast with no extras is shown as a failed download.
        broadcasts.sendBroadcast(new Intent("com.mivorio.dev476632.app488330.broadcast.ERROR"));
        idle();
        assertEquals("Download failed", text(R.id.status_text));

        click(R.id.pause);
        // Changing to track 0 while paused resets both the time text and the seekbar to zero.
        broadcasts.sendBroadcast(new Intent("com.mivorio.dev476632.app488330.broadcast.TRACK_CHANGED")
                .putExtra("com.mivorio.dev476632.app488330.extra.TRACK_INDEX", 0));
        idle();
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        // Cache error messages are shown with an Error: prefix.
        cache().broadcastErrorMessage(uri(0), "Unable to delete it");
        idle();
        assertEquals("Error: Unable to delete it", text(R.id.status_text));
    }
}
