/*
 * Runs the Podcast13429 activity end to end under Robolectric on a 360×1000 dp screen. PodcastHost
 * serves the feed, ServiceHost runs AudioService and AudioCacheService for their start actions,
 * and ShadowMediaPlayer reports every source as 60 seconds long. Tests open the activity and wait
 * until the list shows three rows. They then act through a row's context menu, the toolbar options
 * and the player buttons, checking service state, row labels, toasts and started intents. rows
 * idles the main looper before reading, so every row or status read sees updates posted before it.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import android.support.v7.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class Podcast13429Test {
    /**
     * M prefixes the playlist manager's broadcast actions.
     */
    static final String M = "com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.";

    HttpServer podcastHost;
    ServiceHost host;
    ActivityController<Podcast13429> controller;
    Podcast13429 activity;

    @Before
    public void setUp() throws Exception {
        podcastHost = PodcastHost.start(new File("stubs/podcast-host").getAbsoluteFile());
        host = new ServiceHost(M + "PLAYLIST_EXPANDED", M + "PLAYLIST_LOADED", M + "PLAYLIST_SAVED");
        // These intents reach the AudioService instance that audio() returns, through
        // host.service.
        host.bind(AudioService.class, "com.mivorio.dev476632.app488330.audio.action.START",
                "com.mivorio.dev476632.app488330.audio.action.PLAY");
        host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        // MediaInfo takes a duration of 60000 ms and a preparation delay of 0, which gives the
        // seek bar maximum checked later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        podcastHost.stop(0);
    }

    void open() throws Exception {
        controller = Robolectric.buildActivity(Podcast13429.class).setup();
        activity = controller.get();
        // until polls the condition; three rows means the feed's three episodes are listed.
        host.until("rows", () -> rows().getChildCount() == 3);
    }

    RecyclerView rows() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recycler);
    }

    String row(int index) {
        View row = rows().getChildAt(index);
        // Joins the title and the status with "|", so a row with no status reads like "Title|".
        return ((TextView) row.findViewById(R.id.row_title)).getText() + "|" + ((TextView) row.findViewById(R.id.row_status)).getText();
    }

    MenuItem option(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * PLAY_LIST prefixes the playlist manager's actions.
     */
    static final String PLAY_LIST = "com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.action.";

    @Test
    public void firstStartExpandsTheFeedWhileTheRefreshItemSpins() throws Exception {
        controller = Robolectric.buildActivity(Podcast13429.class).setup();
        activity = controller.get();
        // While EXPAND is pending, the refresh item shows a ProgressBar; the action view is
        // cleared once the rows arrive.
        host.runUntilStarted(PLAY_LIST + "EXPAND");
        assertTrue(option(R.id.refresh).getActionView() instanceof ProgressBar);
        host.until("rows", () -> rows().getChildCount() == 3);
        assertEquals("Episode 1: A|", row(0));
        assertEquals("Episode 3: E|", row(2));
        assertNull(option(R.id.refresh).getActionView());
        // Waiting for the save means the next open finds a saved file and loads it instead of
        // expanding.
        host.until("saved", () -> host.find(M + "PLAYLIST_SAVED") != null);
        // These modes are set before leaving; they must come back after reopening, and again after
        // a refresh.
        activity.onOptionsItemSelected(option(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(option(R.id.shuffle_mode_on));

        // The activity is fully torn down so that open builds a new one, and the broadcasts are
        // cleared so find sees only the new ones.
        controller.pause().stop().destroy();
        host.broadcasts.clear();
        open();
        assertNotNull(host.find(M + "PLAYLIST_LOADED"));
        assertNull(host.find(M + "PLAYLIST_EXPANDED"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);

        // Refresh forces a new EXPAND even though a saved file exists, and the repeat and shuffle
        // modes are kept across it.
        activity.onOptionsItemSelected(option(R.id.refresh));
        assertTrue(option(R.id.refresh).getActionView() instanceof ProgressBar);
        host.await(M + "PLAYLIST_EXPANDED");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
    }

    @Test
    public void leavingBeforeThePlaylistArrivesSavesNothing() throws Exception {
        // The activity is paused and stopped before any playlist broadcast has been handled; the
        // loop drains every started service intent, and none may be SAVE.
        Robolectric.buildActivity(Podcast13429.class).setup().pause().stop();
        Intent started;
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            assertFalse((PLAY_LIST + "SAVE").equals(started.getAction()));
        }
    }

    @Test
    public void leavingWhileAnEarlierCacheSyncRunsLetsItFinish() throws Exception {
        open();
        List<Runnable> syncs = new ArrayList<>();
        // Tasks are collected instead of run, so the sync each LOADED broadcast triggers sits in
        // the list until started by hand.
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
        Intent loaded = new Intent("com.mivorio.dev476632.app488330.AudioCache.broadcast.LOADED")
                .putExtra("com.mivorio.dev476632.app488330.extra.FILENAME", "audio_cache.dat");
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(loaded);
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(loaded);
        Throwable[] crash = new Throwable[1];
        Thread first = new Thread(syncs.get(0));
        first.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // Holding the cache map's monitor makes the first sync block inside. Once it is BLOCKED,
        // the activity is paused and stopped mid-sync. Leaving the block lets the sync finish, and
        // the handler records any exception it throws.
        synchronized (AudioCacheService.findCacheMap("Podcast13429_cache.dat")) {
            first.start();
            while (first.getState() != Thread.State.BLOCKED) {
                // If the thread ends before it blocks, the test fails here instead of looping
                // forever.
                assertTrue(first.isAlive());
                Thread.sleep(1);
            }
            controller.pause().stop();
        }
        first.join();
        assertNull(crash[0]);
    }

    @Test
    public void tappingARowOpensTheEpisodeScreen() throws Exception {
        open();
        // Tapping row 1 opens the episode screen with TRACK_INDEX 1, and the manager still holds
        // all three items.
        rows().getChildAt(1).performClick();
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast13429_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        assertEquals(3, Podcast13429_PlaylistManager.getPlaylist().size());
    }

    /**
     * Builds the real context menu of one row and returns its first item in the given group, or
     * null when the row offers none.
     */
    MenuItem contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void select(int row, int group) throws Exception {
        MenuItem item = contextItem(row, group);
        assertNotNull("no item of group " + group, item);
        assertTrue(activity.onContextItemSelected(item));
        // For group 13 the started intent is not run, so the caller can still read it with
        // getNextStartedService.
        if (group != 13) {
            host.runStarted();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    String uri(int index) {
        // Episode URIs as the feed serves them, numbered from 1, so index 0 gives episode1.wav.
        return "http://127.0.0.1:47800/podcast/episode" + (index + 1) + ".wav";
    }

    @Test
    public void contextMenuDownloadsDeletesAndShares() throws Exception {
        open();
        // A row that is not downloaded offers no group-19 item; after the download, group 12 is
        // gone instead.
        assertNull(contextItem(0, 19));
        select(0, 12);
        host.until("row shows the download", () -> row(0).equals("Episode 1: A|Downloaded"));
        assertTrue(cache().isCached(uri(0)));
        assertNull(contextItem(0, 12));

        select(0, 19);
        host.until("deleted", () -> !cache().isCached(uri(0)));
        host.until("toast", () -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));

        select(0, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text names the title, artist and album, and ends with the episode URI.
        assertTrue(text, text.startsWith("Listening to Episode 1: A (Stand-in Host, Stand-in Podcast, "));
        assertTrue(text, text.endsWith(") " + uri(0)));
    }

    @Test
    public void contextMenuDownloadAndPlayThenPlaybackControls() throws Exception {
        open();
        select(2, 11);
        host.until("playing the download", () -> audio().isPlaying());
        assertEquals(2, audio().currentTrackIndex);
        assertTrue(audio().isPlayingLocal());

        // Two seconds of looper time let playback advance, so the paused position checked next is
        // above 0.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        select(2, 16);
        assertTrue(audio().isPaused());
        assertTrue(audio().getCurrentPosition() > 0);
        // Group 18 resets both the player position and the cached value for that URI to 0.
        select(2, 18);
        assertEquals(0, audio().getCurrentPosition());
        assertEquals(0, cache().getValue(uri(2)));
        select(2, 17);
        assertTrue(audio().isStopped());

        // Row 1 is not downloaded and plays as a stream; while it does, the row no longer offers
        // group 14.
        select(1, 14);
        assertTrue(audio().isPlaying() && audio().isStreaming());
        assertEquals(1, audio().currentTrackIndex);
        host.until("row streams", () -> row(1).endsWith("|Streaming"));
        assertNull(contextItem(1, 14));
        select(1, 16);
        host.until("row paused", () -> row(1).endsWith("|Paused"));
        select(1, 17);
        host.until("row stopped", () -> row(1).endsWith("|"));

        // Marks row 0 as downloading, so the group-13 selection below starts a FileDownloader
        // CANCEL intent for its URI.
        cache().setState(uri(0), CacheItem.CacheState.DOWNLOADING);
        select(0, 13);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.mivorio.dev476632.app488330.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri(0), cancel.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI"));
    }

    /**
     * Clicks the view, runs any services it started, then idles so the activity shows the result.
     */
    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void optionsMenuAndButtons() throws Exception {
        open();
        // With nothing playing, the option shows a toast instead of opening the episode screen.
        assertTrue(activity.onOptionsItemSelected(option(R.id.goto_current_track)));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.onOptionsItemSelected(option(R.id.share)));
        assertEquals("Listening to Podcast", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        activity.onOptionsItemSelected(option(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(0, audio().currentTrackIndex);
        TextView time = activity.findViewById(R.id.time_current);
        boolean blinked = false;
        // Four 500 ms steps while playing: the time label must turn INVISIBLE at least once; after
        // pause it is VISIBLE again.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            blinked |= time.getVisibility() == View.INVISIBLE;
        }
        assertTrue(blinked);
        android.widget.SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        // About 2 seconds have passed, so progress is at least 1000 ms, and the label shows that
        // progress formatted.
        assertTrue(bar.getProgress() >= 1000);
        assertEquals(TimeFormatter.formatMillis(bar.getProgress()), time.getText().toString());
        click(R.id.pause);
        assertEquals(View.VISIBLE, time.getVisibility());
        int paused = audio().getCurrentPosition();
        click(R.id.play);
        assertTrue(audio().isPlaying());
        // Play after pause resumes from the paused position instead of restarting at 0.
        assertTrue(paused > 0 && audio().getCurrentPosition() >= paused);
        click(R.id.next);
        assertEquals(1, audio().currentTrackIndex);
        click(R.id.prev);
        assertEquals(0, audio().currentTrackIndex);
        click(R.id.pause);
        assertTrue(audio().isPaused());

        activity.onOptionsItemSelected(option(R.id.goto_current_track));
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        activity.onOptionsItemSelected(option(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        activity.onOptionsItemSelected(option(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
        // The indicator cycles the repeat mode from OFF to ONE_TRACK and then to ALL_TRACKS, each
        // time with a toast.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(option(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        activity.onOptionsItemSelected(option(R.id.stop));
        host.runStarted();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio().isStopped());

        // Without the service on this playlist, next only moves the list's own index.
        audio().setPlaylist(PlaylistManagerTest.template());
        audio().getPlaylist().id = "another";
        // Row 0 is the activated one before next is pressed.
        assertTrue(rows().getChildAt(0).isActivated());
        activity.findViewById(R.id.next).performClick();
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(rows().getChildAt(1).isActivated());
        assertFalse(rows().getChildAt(0).isActivated());
    }

    /**
     * Description, artist and album are derived from the title, so each dialog field can be
     * checked against it.
     */
    static AudioItem item(String uri, String title, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.description = "About " + title;
        builder.type = type;
        builder.artist = "Host of " + title;
        builder.album = "Show";
        return builder.build();
    }

    android.app.Dialog infoFor(int index, String title) throws Exception {
        // Builds a bare context item with group 6 and the row index as item id, without going
        // through a row's menu.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, index, 0, "info"));
        // Waits until the latest dialog is a showing AlertDialog whose title starts with the given
        // title, so an earlier dialog is not mistaken for it.
        host.until("info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.title_text)).getText().toString().startsWith(title));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheEpisodeAndALiveStreamsStatistics() throws Exception {
        try (LoopbackServer radio = new LoopbackServer()) {
            // In this page, the first number gives the listeners (5), the fifth the unique ones
            // (4), the sixth the bitrate (128), and the trailing text is added to the title; the
            // other fields are not checked.
            radio.serve("/7.html", 200, "text/html", "<html><body>5,1,9,100,4,128,Morning Show</body></html>".getBytes());
            Playlist saved = PlaylistManagerTest.template();
            saved.items.add(item(radio.url("/stream"), "Radio", AudioItem.Type.LIVE_STREAM));
            saved.items.add(item("missing.mp3", "Jingle", AudioItem.Type.ASSET));
            saved.items.add(item(uri(0), "Episode", AudioItem.Type.REMOTE_FILE));
            // The playlist is saved before open, so the activity loads these three items instead
            // of fetching the feed.
            try (java.io.FileOutputStream out = host.app.openFileOutput("Podcast13429_playlist.json", 0)) {
                out.write(Podcast13429_PlaylistManager.toJson(saved).toString().getBytes("UTF-8"));
            }
            open();

            android.app.Dialog episode = infoFor(2, "Episode");
            assertEquals("Episode", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
            assertEquals("About Episode", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
            assertEquals("Host of Episode", ((TextView) episode.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("Show", ((TextView) episode.findViewById(R.id.album_text)).getText().toString());
            // For an item that is not a stream, the statistics view is hidden.
            assertEquals(View.GONE, episode.findViewById(R.id.shoutcast_text).getVisibility());
            ((AlertDialog) episode).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(episode.isShowing());

            activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, 0, 0, "info"));
            // Stream info is read from the activity's fields rather than from a dialog.
            host.until("stream info", () -> activity.showingTrackInfo && activity.trackInfoTitle.startsWith("Radio"));
            assertTrue(activity.trackInfoTitle.endsWith("Morning Show"));
            String stats = activity.trackInfoShoutcast;
            assertTrue(stats, stats.startsWith("Server online") && stats.contains("Listeners: 5 (4 unique)")
                    && stats.contains("Bitrate: 128 kbps"));

            activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, 1, 0, "info"));
            // The asset file does not exist, so asking for its info ends in a toast.
            host.until("asset toast", () -> "Unable to get information on this sound".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void preferencesSetThePlayModeAndServiceErrorsShow() throws Exception {
        // The play mode is STREAM until the preference changes; setting the ListPreference value
        // writes what getPlayMode reads.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(host.app));
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ((android.preference.ListPreference) preferences.findPreference("play_mode")).setValue("DOWNLOAD");
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(host.app));

        open();
        android.support.v4.content.LocalBroadcastManager broadcasts = android.support.v4.content.LocalBroadcastManager.getInstance(host.app);
        broadcasts.sendBroadcast(new Intent("com.mivorio.dev476632.app488330.broadcast.ERROR")
                .putExtra("com.mivorio.dev476632.app488330.extra.ERROR_MESSAGE", "Unable to play it"));
        // sendBroadcast delivers through the main looper, so idling is needed before checking the
        // track title.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to play it", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // The cache service's error broadcast, with CATEGORY_DEFAULT, shows its message as a toast
        // rather than in the title.
        broadcasts.sendBroadcast(new Intent(AudioCacheService.BROADCAST_ERROR_MESSAGE).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "Disk full"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disk full", ShadowToast.getTextOfLatestToast());
    }
}
