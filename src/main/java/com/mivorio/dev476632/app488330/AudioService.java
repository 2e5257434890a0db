/*
 * Commands arrive either as startService intents, which onStartCommand dispatches on their action,
 * or as direct calls from bound clients. Each track gets a fresh MediaPlayer prepared
 * asynchronously: playTrack picks the data source, onPrepared applies the pending seek and then
 * starts or pauses, onCompletion asks the playlist for the next index, and onError tears the
 * player down. Each call to setState copies the state into the playlist and announces it as
 * STATE_CHANGED, together with the current item.
 */
package com.mivorio.dev476632.app488330;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with Android's MediaPlayer: downloaded episodes from the audio
 * cache, other remote ones streamed, the app's own sounds from its assets and raw resources. It
 * tells the screens what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is set only after the player has
     * been released.
     */
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    /**
     * Action, broadcast and extra names are built by appending a word to these prefixes, so
     * senders and receivers must use the same full strings.
     */
    private static final String ACTION = "com.mivorio.dev476632.app488330.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev476632.app488330.broadcast.";
    private static final String EXTRA = "com.mivorio.dev476632.app488330.extra.";

    /**
     * Kept across PLAY requests that omit PLAYER_TYPE, and echoed in every STATE_CHANGED
     * broadcast.
     */
    public int playerType;
    /**
     * -1 until a track is played; playTrack compares against it to decide whether TRACK_CHANGED is
     * sent.
     */
    public int currentTrackIndex = -1;
    public PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean useCache = true;
    private boolean startPlayback = true;
    /**
     * True only from onPrepared until the next releasePlayer; resume, seekTo, getCurrentPosition
     * and getDuration call the player only while it is set.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * The position in ms to apply once prepared; before that, it is also what getCurrentPosition
     * reports.
     */
    private int pendingSeek;
    private String nowPlayingTitle = "";
    private LocalBroadcastManager broadcastManager;
    /**
     * The one-shot receiver of a pending playlist load, or null; a new load replaces the old
     * receiver.
     */
    private BroadcastReceiver playlistLoadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service weakly.
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; NEXT and PREVIOUS are also ignored when
        // there is no playlist.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            // A negative index from the playlist stops playback instead of playing.
            playOrStop(playlist.next(Playlist.Advance.MANUAL));
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playOrStop(playlist.previous());
        }
        // With START_NOT_STICKY, a service killed by the system is not restarted just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Unregistering here keeps a pending playlist answer from reaching a destroyed service.
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX from SEEK_TO. A PLAY with no track named, or for the track it is paused on,
     * resumes; with no track named and nothing paused, it plays the current track (the first when
     * there is none). A request for a playlist that the service does not hold first has the
     * playlist loaded through PLAYLIST_LOAD_INTENT.
     */
    private void handlePlay(final Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // All three extras are needed to fetch a playlist. Without them the request plays from the
        // playlist already held, and playTrack reports an error when there is none.
        if (playlistId != null && loadIntent != null && prefix != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            loadPlaylistThenPlay(loadIntent, prefix, intent);
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // Example: paused on track 2, a PLAY with TRACK_INDEX 2 or with none resumes where it
        // paused, while TRACK_INDEX 3 starts track 3 from SEEK_TO.
        if ((index < 0 || index == currentTrackIndex) && state == PlayerState.Paused) {
            resume();
        } else {
            // With no index given and no current track (-1), Math.max picks track 0.
            playTrack(index >= 0 ? index : Math.max(currentTrackIndex, 0), intent.getIntExtra(EXTRA + "SEEK_TO", 0));
        }
        String title = intent.getStringExtra(EXTRA + "TITLE");
        // Applied after playTrack, which announces the item's own title, so a non-empty TITLE
        // extra wins.
        if (title != null && title.length() > 0) {
            setNowPlayingTitle(title);
        }
    }

    private void loadPlaylistThenPlay(PendingIntent loadIntent, String prefix, final Intent playIntent) {
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
        }
        playlistLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver removes itself first, so it handles exactly one answer.
                broadcastManager.unregisterReceiver(this);
                playlistLoadReceiver = null;
                if (intent.getAction().endsWith(".PLAYLIST_LOADED")) {
                    setPlaylist(Podcast13429_PlaylistManager.getPlaylist());
                    // Without PLAYLIST_ID, the repeated handlePlay skips the load branch whatever
                    // id the loaded playlist has, so it cannot loop back into loading.
                    playIntent.removeExtra(EXTRA + "PLAYLIST_ID");
                    handlePlay(playIntent);
                } else {
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        // The receiver is registered before the intent is sent, so a quick answer is not missed.
        IntentFilter filter = new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + ".broadcast.PLAYLIST_NOT_LOADED");
        broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void playOrStop(int index) {
        if (index < 0) {
            stop();
        } else {
            playTrack(index, 0);
        }
    }

    private void playTrack(int index, int seekTo) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // The old player is released before a new one is made, which also clears prepared; the
        // state stays as it was until Preparing is set below.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // Computed before currentTrackIndex is overwritten, so replaying the same index sends no
        // TRACK_CHANGED.
        boolean trackChanged = index != currentTrackIndex;
        currentTrackIndex = index;
        AudioItem item = playlist.getItem(index);
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = setDataSource(player, item);
            setState(PlayerState.Preparing);
            if (trackChanged) {
                Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
                intent.putExtra(EXTRA + "TRACK_INDEX", index);
                broadcastManager.sendBroadcast(intent);
            }
            setNowPlayingTitle(item.title);
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(getString(R.string.playback_error, item.title));
        }
    }

    /**
     * @return true when the item streams from the network
     */
    private boolean setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset() || item.isResource()) {
            AssetFileDescriptor fd = item.isAsset()
                    ? getAssets().openFd(item.uri.replaceFirst("^file:///android_asset/", ""))
                    : getResources().openRawResourceFd(getResources().getIdentifier(
                            Uri.parse(item.uri).getLastPathSegment().replaceFirst("\\.[^.]*$", ""), "raw", getPackageName()));
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor is closed once setDataSource has returned, since the player no longer
            // needs it then.
            fd.close();
            return false;
        }
        // The cache is consulted before the item's own location for every type except assets and
        // resources, so a cached copy plays instead of streaming.
        String cachedPath = useCache ? AudioCacheService.findCachedPath(item.uri) : null;
        if (cachedPath != null) {
            mp.setDataSource(cachedPath);
            return false;
        }
        if (item.isLocalFile()) {
            Uri uri = Uri.parse(item.uri);
            mp.setDataSource("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
            return false;
        }
        // Everything left is fetched over the network, so this is the only case reported as
        // streaming.
        mp.setDataSource(item.uri);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        // With startPlayback off, the track waits in Paused; resume can start it because prepared
        // is now true.
        if (startPlayback) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /** At the end of a track, the playlist's repeat and shuffle modes say what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist, or when next gives a negative index, playback stops.
        playOrStop(playlist != null ? playlist.next(Playlist.Advance.AUTO) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = getCurrentItem().title;
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.playback_error, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and no next track starts.
        return true;
    }

    private void pause() {
        // Ignored while Preparing, so a track still starts once it is prepared when startPlayback
        // is set.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (state == PlayerState.Paused && prepared) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist keeps its own copy of the state, so it is updated with each change.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // CURRENT_ITEM is the Parcelable item, or an empty one when no track is current.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingTitle(String title) {
        nowPlayingTitle = title != null ? title : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "TITLE", nowPlayingTitle);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // currentTrackIndex is not reset here, so it keeps its old value in the new playlist.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Whether a downloaded episode plays from the audio cache. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /** Whether a prepared track starts at once, or waits paused. */
    public void setStartPlayback(boolean startPlayback) {
        this.startPlayback = startPlayback;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // Both isStreaming and isPlayingLocal are false once Stopped.
        return streaming && state != PlayerState.Stopped;
    }

    public boolean isPlayingLocal() {
        return !streaming && state != PlayerState.Stopped;
    }

    /** In ms. */
    public int getCurrentPosition() {
        // Before preparation this is the seek still to be applied, e.g. 30000 after a PLAY with
        // SEEK_TO 30000.
        return prepared ? player.getCurrentPosition() : pendingSeek;
    }

    /** In ms; the item's own duration until the track is prepared. */
    public int getDuration() {
        // E.g. an item of 245 s reports 245000 until the player knows the real length.
        return prepared ? player.getDuration() : getCurrentItem().duration * 1000;
    }

    public void seekTo(int position) {
        // Before preparation the position is stored for onPrepared to apply; either way,
        // POSITION_CHANGED goes out with the item's URI.
        if (prepared) {
            player.seekTo(position);
        } else {
            pendingSeek = position;
        }
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    /** The item at the current track index, or an empty item. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public boolean hasNowPlaying() {
        // True only when not Stopped and a non-empty title has been announced.
        return state != PlayerState.Stopped && nowPlayingTitle.length() > 0;
    }

    public String getNowPlayingTitle() {
        return nowPlayingTitle;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getShuffleMode falls back to SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These strings are what onStartCommand compares against, so intents built from them reach
        // the matching handler.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
