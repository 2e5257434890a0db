/*
 * Tests AudioService by sending it start intents, as the app's screens and notifications would,
 * and reading back its broadcasts, its getters and the playlist's shared state. Each test begins
 * from a service started with START, given a three-item playlist and set to player type 2. The
 * shadow media player answers every source with fixed media info and logs which source was opened.
 * Commands drain the main looper before returning, and end-of-track cases advance the looper clock
 * past the track's length, so each assertion sees the service after its posted callbacks have run.
 */
package com.mivorio.dev476632.app488330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String B = "com.mivorio.dev476632.app488330.broadcast.";
    static final String X = "com.mivorio.dev476632.app488330.extra.";
    static final String A = "com.mivorio.dev476632.app488330.audio.action.";

    ServiceHost host;
    AudioService service;
    Playlist playlist;
    /**
     * Filled by the media info provider, so a test can tell whether a track was opened from a
     * cached file or from its URL.
     */
    final List<String> sources = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(B + "STATE_CHANGED", B + "TRACK_CHANGED", B + "POSITION_CHANGED", B + "ERROR",
                B + "NOW_PLAYING_TEXT_CHANGED", "com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.PLAYLIST_LOADED");
        // The host's part: every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Logged in the order sources are opened, so sources.get(0) is the first track the
            // service prepared in a test.
            sources.add(source.toString());
            // The second argument is a zero preparation delay, so preparing finishes on the next
            // looper idle.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        playlist = PlaylistManagerTest.template();
        for (int i = 0; i < 3; i++) {
            playlist.items.add(PlaylistManagerTest.item("http://127.0.0.1:1/ep" + i + ".mp3", "Episode " + i));
        }
        // The service is created by START before setPlaylist, so later PLAY commands find a
        // playlist; playerType 2 is the value the tests later read back from the PLAYER_TYPE
        // extra.
        service = host.start(AudioService.class, new Intent(A + "START"));
        service.setPlaylist(playlist);
        service.playerType = 2;
    }

    /**
     * A negative trackIndex leaves the extra out, so the service acts on its current track; the
     * idle afterward delivers the prepare and state callbacks that the command posted.
     */
    void command(String action, int trackIndex) {
        Intent intent = new Intent(A + action);
        if (trackIndex >= 0) {
            intent.putExtra(X + "TRACK_INDEX", trackIndex);
        }
        host.start(AudioService.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the STATE extra of every recorded STATE_CHANGED broadcast in send order, so a test
     * can compare the whole history of states.
     */
    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(B + "STATE_CHANGED")) {
                states.add(intent.getStringExtra(X + "STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsTheTrackAndTellsTheScreens() {
        command("PLAY", 1);
        // Both states arrive within one command because the zero preparation delay lets a single
        // idle finish preparing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, host.find(B + "TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
        // The last broadcast is the Playing state change, and it carries the player type and the
        // current item.
        Intent playing = host.broadcasts.get(host.broadcasts.size() - 1);
        assertEquals(2, playing.getIntExtra(X + "PLAYER_TYPE", 0));
        assertEquals(playlist.getItem(1), playing.getParcelableExtra(X + "CURRENT_ITEM"));
        assertEquals("Episode 1", service.getNowPlayingTitle());
        assertTrue(service.isPlaying() && service.isStreaming() && service.isPrepared());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void pauseResumeSeekAndStop() {
        command("PLAY", 0);
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        command("PLAY", -1);
        assertTrue(service.isPlaying());
        // seekTo is called directly rather than through command, so the looper is drained by hand
        // before the POSITION_CHANGED broadcast is looked up.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        Intent position = host.find(B + "POSITION_CHANGED");
        assertEquals(playlist.getUri(0), position.getStringExtra(X + "FILE"));
        assertEquals(400, position.getIntExtra(X + "SEEK_POSITION", 0));
        assertEquals(400, service.getCurrentPosition());
        assertEquals(1000, service.getDuration());
        command("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        command("PLAY", 0);
        command("NEXT", -1);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(playlist.getUri(1), service.getCurrentItem().uri);
        // From track 1, the first PREVIOUS reaches 0 and the second wraps to 2, the last of the
        // three items.
        command("PREVIOUS", -1);
        command("PREVIOUS", -1);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    /**
     * Starts the last track and advances the clock 1100 ms, which is 100 ms past its 1000 ms
     * length, so completion fires and the repeat mode decides what happens next. Each call
     * restarts with PLAY, so the modes can be tested one after another.
     */
    void playLastToItsEnd(Playlist.RepeatMode mode) {
        service.setRepeatMode(mode);
        command("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        playLastToItsEnd(Playlist.RepeatMode.OFF);
        assertTrue(service.isStopped());
        playLastToItsEnd(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        playLastToItsEnd(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void downloadedEpisodePlaysFromItsCachedFile() throws Exception {
        // Marks episode 0 as cached under ep0.mp3 and creates an empty file at the path the map
        // derives, so only episode 0 has a local copy.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName(playlist.getUri(0), "ep0.mp3");
        map.setFlag(playlist.getUri(0), true);
        File file = new File(map.getFilePath(playlist.getUri(0)));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        AudioCacheService.putCacheMap("Podcast13429_cache.dat", map);
        service.setUseCache(true);

        command("PLAY", 0);
        assertTrue(service.isPlayingLocal());
        assertFalse(service.isStreaming());
        // The first source opened is the cached file path rather than the URL. Episode 1 has no
        // entry and is opened from its URI.
        assertEquals(DataSource.toDataSource(file.getPath()).toString(), sources.get(0));
        command("PLAY", 1);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(playlist.getUri(1)).toString(), sources.get(1));
    }

    @Test
    public void playerErrorIsBroadcast() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        broken.scheduleErrorAtOffset(100, 1, -1004);
        // Replaces setUp's provider, so every source now fails 100 ms into playback; the 200 ms
        // idle passes that point.
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        command("PLAY", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The error text is built from the item's title.
        assertEquals("Unable to play Episode 0", host.find(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playPendingIntentLoadsThePlaylistFirst() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("Podcast13429_playlist.json", 0)) {
            out.write(Podcast13429_PlaylistManager.toJson(playlist).toString().getBytes("UTF-8"));
        }
        // Clearing the playlist after writing its JSON means PLAY can only succeed by running the
        // PendingIntent carried in PLAYLIST_LOAD_INTENT.
        service.setPlaylist(null);
        // As Podcast13429.buildPlayPendingIntent builds it.
        Intent play = new Intent(A + "PLAY", null, host.app, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 2);
        play.putExtra(X + "PLAYER_TYPE", 2);
        play.putExtra(X + "PLAYLIST_ID", playlist.id);
        play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Podcast13429_PlaylistManager.getPrefix());
        play.putExtra(X + "TITLE", "Downloaded: Episode 2");
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7,
                Podcast13429_PlaylistManager.buildLoadIntent(host.app, "Podcast13429_playlist.json"), 0));
        PendingIntent.getService(host.app, 8, play, 0).send();

        // Loading and playing take several hand-offs between services, so the test waits for the
        // playing state instead of idling once.
        host.until("playing", () -> service.isPlaying());
        assertEquals(2, service.currentTrackIndex);
        assertEquals(playlist.getUri(2), service.getCurrentItem().uri);
        // The TITLE extra overrides the item's own title.
        assertEquals("Downloaded: Episode 2", service.getNowPlayingTitle());
    }
}
