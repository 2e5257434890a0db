/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * download, cancel or delete it. onStart gets the playlist from Podcast13429_PlaylistManager and
 * loads the track, binds AudioService and AudioCacheService, and registers three local broadcast
 * receivers; onStop saves the cache and undoes all of this. Clicks and menu items send intents or
 * call the bound services. The service connection callbacks and the receivers then update the
 * screen, but only for the track held in playlist and trackIndex. The two service references, the
 * playlist and trackIndex are shared by every method, and each one checks them for null before
 * use.
 */
package com.mivorio.dev476632.app488330;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

// episode detail screen
// plays the episode through AudioService and manages its download through AudioCacheService
public class Podcast13429_Episode extends MivorioActivity {

    /**
     * Ids for the context menu built in onCreateContextMenu and handled in onContextItemSelected.
     * addMenuItem checks these ids, so an entry is never added twice.
     */
    private static final int MENU_PLAY = 15;
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_DELETE = 19;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_REWIND = 18;

    /**
     * Static, so every instance of this screen shares it. It gates the download entries in both
     * the context menu and onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Index of the Podcast13429 entry in one of the class-name string arrays, found in onCreate.
     * It stays -1 when neither array holds a match, and it is read for the analytics label in
     * loadTrack.
     */
    int activityIndex = -1;
    private AudioService audioService;
    /**
     * Set only when the connection delivers a non-null service. serviceBinding is set as soon as a
     * bind starts; onStart checks both flags so it never binds twice, and onStop unbinds whenever
     * serviceBinding is true.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioCacheService audioCacheService;
    /**
     * Plays the same role for the cache service as serviceBinding does for the audio service: set
     * when onStart starts and binds the cache service, and cleared by the unbind in onStop.
     */
    private boolean cacheServiceStarted;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Position of the shown episode in playlist, or -1 for none. onSaveInstanceState stores it
     * under "Track" and onCreate reads it back.
     */
    private int trackIndex = -1;
    private Playlist playlist;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every visibility update
     * checks them for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views looked up lazily on first use. onStop clears seekBar and statusView so they are looked
     * up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Flipped on each blink tick, so the current time alternates between visible and invisible
     * while the timer runs.
     */
    private boolean statusVisible;
    private boolean shareEnabled = true;
    /**
     * Read from PodcastPreferences on each onStart. Both the play click and MENU_PLAY pass it to
     * playTrack.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Runs the delayed status restore that follows a deletion broadcast.
     */
    private final Handler uiHandler = new Handler();
    private int toolbarColor;
    private int tintColor = 0xdfffffff;
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Reconciles this screen's playlist with the one the audio service holds, then refreshes the
     * seek bar, menus and blink state.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {

            // get() can return null, and then the connection is ignored. serviceBound stays false;
            // onStop still unbinds, as it does for any bind that was started.
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // setupSeekBar checks whether the service is on this playlist and track, so it shows
            // live position and duration only when it is, and the saved position otherwise.
            setupSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both playlists match, the service's own instance is taken over, so
                    // current index and player state come straight from the service.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // only hand over our playlist if the service's playlist isn't active
                        if (!(servicePlaylist.playerState == AudioService.PlayerState.Preparing
                                || servicePlaylist.playerState == AudioService.PlayerState.Playing
                                || servicePlaylist.playerState == AudioService.PlayerState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-current-track item depends on which playlist the service holds, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // Blinking stops only if the service is paused on the item that the playlist marks
                // current and the shown track is that item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlayerState.Paused) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null && ai.isSameAs(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist and shows
                // its current track. This needs player type 2 and a service playlist whose
                // activityClassName equals this class name, or whose activityName is contained in
                // it.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String push_string = getClass().getName();
                        if (push_string.equals(servicePlaylist.activityClassName) ||
                                push_string.contains(servicePlaylist.activityName)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // Once connected, the shared audio_cache.dat is loaded for merging first, and then the
            // service switches to this screen's own cache file. onStart runs the same two calls
            // when the service is already bound.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.loadForMerge("audio_cache.dat");
                audioCacheService.switchTo("Podcast13429_cache.dat");
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        updateStatus(ai.uri);
                        // The saved position is restored only when the service is not on this
                        // playlist and track. Otherwise it would overwrite the live position that
                        // setupSeekBar already showed.
                        boolean streamingActive = (audioService != null &&
                                playlist.matches(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex);
                        if (!streamingActive) {
                            restoreProgress(ai.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each tick toggles the current time view, so the time flashes while the timer runs.
     * startBlinking and stopBlinking drive it from the player state.
     */
    private final RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((statusVisible) ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });
    /**
     * Polls the service's position into the seek bar once a second. It updates only when the
     * service is on this playlist and track, and it reschedules itself only while playing. A pause
     * therefore lets the loop die after one last update, and setupSeekBar starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // only update progress bar if current playlist/track
                boolean activePlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
                boolean correctTrack = audioService.currentTrackIndex == trackIndex;
                if (activePlaylist && correctTrack) {
                    int progress = audioService.getCurrentPosition();
                    // A position of 0 or less shows as 0:00 with an empty bar.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looks the seek bar up only on the first call. Callers test the result, then use the seekBar
     * field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A concrete cache state wins over the fallback. For example, DOWNLOADED is shown instead of
     * STOPPED. NONE, a PLAYING, STREAMING or PAUSED state left from the player, or no bound cache
     * service, yields the fallback.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallbackState) {
        // Without a bound cache service the state is taken as NONE, so the fallback wins.
        CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getState(uri) : CacheItem.CacheState.NONE;
        return (state != CacheItem.CacheState.NONE && !state.isPlayerState()) ? state : fallbackState;
    }

    /**
     * Sets the tint for the play and pause icons and the header texts. A colour of -1 means the
     * tint is the contrast colour of the theme's toolbar colour; any other value is used as it is.
     * If the theme has no toolbar_theme attribute, tintColor keeps its previous value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = DeviceUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int primary = DeviceUtils.getThemeColor(this, toolbarThemeId);
                tintColor = DeviceUtils.getContrastColor(primary);
            }
        } else {
            tintColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * The service is started before it is bound, so playback does not depend on the binding alone.
     * When already bound no new connection callback will come, so the seek bar is refreshed here
     * instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Both the downloadable and the other branch of onCreateContextMenu can offer the same
     * entries, so an id that is already present is skipped.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, resourceId);
        }
    }

    /**
     * STOPPED and READY clear the status text. Every other state shows the label that the state
     * itself supplies.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Decides how to play the shown track, in this order: local files and resources play at once;
     * live streams and non-remote items are ignored; a missing cache service gives an error toast;
     * cached files play; STREAM mode streams; any other mode downloads first. Each play intent
     * carries the track index, player type 2 and the seek bar position. That position is also
     * stored in the cache, so a bar at 90000 ms starts playback there and keeps 90000 as the saved
     * value.
     */
    private void playTrack(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The playlist is handed to the service before the intent is sent, so the TRACK_INDEX in
        // the intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setStartPlayback(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        if (item.isLocalFile() || item.isResource()) {
            Intent intent = new Intent("com.mivorio.dev476632.app488330.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app488330.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app488330.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev476632.app488330.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.setValue(item.uri, position);
            }
            setStatusState(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }
        // Neither live streams nor non-remote items have a play path here, so nothing happens for
        // them.
        if (item.type.isLiveStream() || !item.isRemote()) {
            return;
        }
        // Every remote path below needs the cache service: to test isCached, to store the position
        // and to start downloads.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioCacheService.isCached(item.uri)) {
            // already downloaded, play the cached file
            Intent intent = new Intent("com.mivorio.dev476632.app488330.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app488330.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app488330.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev476632.app488330.extra.SEEK_TO", position);
            audioCacheService.setValue(item.uri, position);
            // Shows STREAMING if the service is already streaming this same file, and PLAYING
            // otherwise.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }
        if (mode == PlayerType.STREAM) {
            Intent intent = new Intent("com.mivorio.dev476632.app488330.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app488330.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app488330.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev476632.app488330.extra.SEEK_TO", position);
            audioCacheService.setValue(item.uri, position);
            // The mirror of the cached case: PLAYING when the service already plays this file
            // locally, and STREAMING otherwise.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingLocal() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAudioService(intent);
            return;
        }
        // download first, then play
        if (canBeDownloaded(item.uri)) {
            String url = item.uri;
            if (url != null && url.length() > 0) {
                // Without external storage, or when startDownload returns false, the user gets a
                // toast and nothing else changes.
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setValue(item.uri, getSeekPosition());
                    if (!audioCacheService.startDownload(url, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. A click anywhere on the buttons
     * container does what the visible button does: pause while playing, play otherwise.
     */
    private void setControlsPlaying(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Without a cache service nothing can be downloaded. For example, NONE or CANCELLED allow a
     * download, while QUEUED, DOWNLOADING, DOWNLOADED and PLAYING do not.
     */
    private boolean canBeDownloaded(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState state = audioCacheService.getState(uri);
        return state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Fills the whole screen for one playlist index. If that index has no item, trackIndex and the
     * views stay as they were. After the text views it restores status and progress, sets the
     * duration, then updates the menus and syncs with the service.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem ai = playlist.getItem(index);
        if (ai == null) {
            return;
        }
        trackIndex = index;

        String title = ai.title;
        String description = ai.description;
        String dateText = "";
        if (ai.pubDate != null && ai.pubDate.length() > 0) {
            Date date = DateParser.parse(ai.pubDate);
            Date now = new Date();
            if (date != null) {
                // The publication date is shown relative to now with one-minute resolution (60_000
                // ms), in abbreviated form. A date that DateParser cannot read is shown as the raw
                // string.
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60_000,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();

            } else {
                dateText = ai.pubDate;
            }
        }
        String artistText = ai.artist;

        // update article details
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The counter is one-based: trackIndex 0 in a playlist of 5 reads as "1 of 5".
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else if (trackView != null) {
            trackView.setVisibility(View.GONE);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        } else if (dateView != null) {
            dateView.setVisibility(View.GONE);
        }
        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            descriptionView.setText((description == null) ? getString(R.string.no_description) : description);
        }
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        // The artist heading, separator line and text are shown or hidden together, depending on
        // whether the artist text is empty.
        if (artistText.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artistText);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        updateStatus(ai.uri);
        // The download progress bar stays visible only while this file is downloading, since
        // FileDownloaderReceiver keeps filling it.
        if (getCacheStatus(ai.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreProgress(ai.uri);
        // Duration is in seconds and the bar works in milliseconds. A 300 s episode gets a bar
        // maximum of 300000.
        if (ai.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(ai.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(ai.duration * 1000);
            }
        }

        updateMenuVisibility();
        updateMenuItems();
        syncWithService();

        // analytics
        getActivityTitleForAnalytics();
        String analyticsLabel = "Podcast (" + AppResolver.getActivityName(this, activityIndex) + ")";
    }

    /**
     * True when the service holds a playlist that matches this one, whatever track the service is
     * on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index, not the service's track, with the shown track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getState(uri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track index.
     */
    private boolean isPlayingCurrent() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * An empty or null uri never matches, so the "" that getCurrentFile returns when there is no
     * item matches nothing.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }

    private CacheItem.CacheState getCacheStatus(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getState(file);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on this playlist and track. The file is marked PAUSED in the
     * cache before the PAUSE intent goes to the service.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }
        boolean streamingActive = playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
        if (streamingActive) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.mivorio.dev476632.app488330.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns the bar's progress in milliseconds, or 0 when the bar cannot be found. playTrack
     * uses it as the start position.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers compare
     * broadcast uris with this value to decide whether a message concerns this screen.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing without a bound cache service. loadTrack and the cache connection call it again
     * once the service exists.
     */
    private void updateStatus(String uri) {
        if (audioCacheService != null) {
            final CacheItem.CacheState state = audioCacheService.getState(uri);
            setStatusState(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only positive saved positions are applied. Otherwise the bar and time show 0:00.
     */
    private void restoreProgress(String uri) {
        // A missing cache service leaves the bar untouched, unlike a zero or negative position.
        if (audioCacheService != null) {
            int position = audioCacheService.getValue(uri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * The go-to-current-track item is shown when the service holds this playlist and its current
     * index is not the shown track. The menu is invalidated only when visibility actually changes.
     */
    private void updateMenuVisibility() {
        if (gotoTrackItem != null) {
            final boolean isVisible = gotoTrackItem.isVisible();
            final boolean showMenuItem = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();
            if (isVisible != showMenuItem) {
                gotoTrackItem.setVisible(showMenuItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Recomputes the download, cancel and delete items and invalidates the menu once, only if any
     * of them changed. Download needs a remote, uncached file that canBeDownloaded allows, cancel
     * needs one in DOWNLOADING, and delete needs a remote file that is cached. Without a cache
     * service or playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean recreateOptionsMenu = false;
        if (audioCacheService != null && playlist != null) {
            final String uri = getCurrentFile();
            AudioItem ai = playlist.getItem(trackIndex);
            boolean isDownloadable = ai != null && ai.isRemote()
                    && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = isDownloadable && canBeDownloaded(uri);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    recreateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = isDownloadable && isDownloading(uri);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    recreateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = ai != null && ai.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    recreateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                recreateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                recreateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                recreateOptionsMenu = true;
            }
        }
        if (recreateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Makes the controls and status match the service state, the same way AudioServiceReceiver
     * does for a state broadcast. Playing and preparing blink the time, paused holds it steady,
     * and stopped resets progress and shows the file's cache state.
     */
    private void syncWithService() {
        if (audioService != null) {
            // update UI
            setControlsPlaying(audioService.isPlaying());
            final AudioService.PlayerState state = audioService.getState();
            if (state == AudioService.PlayerState.Playing) {
                setupSeekBar();
                startBlinking();
                setStatusState(CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlayerState.Paused) {
                stopBlinking();
                setStatusState(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetProgress();
                startBlinking();
                setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlayerState.Preparing) {
                startBlinking();
                if (playlist == null) {
                    return;
                }
                AudioItem item = playlist.getItem(trackIndex);
                // "Buffering" is shown only for remote items that are not cached, because local
                // and cached files play without a network fetch.
                if (item != null && item.isRemote()
                        && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Sets the bar and the time text to zero, looking the bar up first if the field was cleared.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again, since onStop clears it. With a prepared service on this track
     * the bar shows live duration and position, and progressUpdater starts after one second while
     * playing. Otherwise the bar shows the cache's saved position. Without a service nothing
     * changes, not even the listener.
     */
    private void setupSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean streamingCurrent = (playlist != null
                    && playlist.matches(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && streamingCurrent) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getCurrentPosition();
                if (pos > 0 ) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int dur = audioService.getDuration();
                setTotalTime((dur > 0) ? TimeFormatter.formatMillis(dur) : "0:00");
                if (audioService.isPlaying()){
                    seekBar.postDelayed(progressUpdater, 1000);}
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int pos = audioCacheService.getValue(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // User drags seek the live player only when it is on this track. The position is
            // always stored in the cache, so the next playTrack or restoreProgress starts there.
            // Dragging to 90000 stores 90000 for the current file.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean streamingCurrent = (playlist != null
                                && playlist.matches(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
                        if (streamingCurrent) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setValue(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only if the service is playing and is on this playlist and
            // track.
            setControlsPlaying(audioService.isPlaying() && streamingCurrent);
        }
    }

    /**
     * The time is left visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The timer starts only once the time view has been looked up, and the view is made visible so
     * blinking begins from a shown state.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13429_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static MivorioActivity.ParentCheck parentChecker = new MivorioActivity.ParentCheck();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles long-press menu entries. Play, stream and download-and-play break out to the final
     * return true; every other entry returns directly. Without a bound cache service, download and
     * delete go out as intents to AudioCacheService with FROM_URI set to the current file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PLAY:
                playTrack(playMode);
                break;
            case MENU_PLAY_STREAM:
                playTrack(PlayerType.STREAM);
                break;
            case MENU_STOP:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev476632.app488330.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_PAUSE:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app488330.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app488330.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // The download is given a PendingIntent from Podcast13429.buildPlayPendingIntent for
            // this playlist and track, with a request code from RequestCodeGenerator.next(). It
            // goes to the service directly, or as the AUTOPLAY_INTENT extra when the service is
            // not bound.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist == null) {
                    return true;
                }
                AudioItem ai = playlist.getItem(trackIndex);
                if (ai == null) {
                    return true;
                }
                int requestCode = RequestCodeGenerator.next();
                PendingIntent autoplayIntent = Podcast13429.buildPlayPendingIntent(
                        this, playlist, trackIndex, ai.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev476632.app488330.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.mivorio.dev476632.app488330.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.mivorio.dev476632.app488330.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(cacheIntent);
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app488330.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Rewinds the service and stores 0 for the playlist's current item, which is the
            // service's item when the playlist is active. The bar resets only when the shown track
            // is the one playing.
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setValue(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // analytics
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Inflates the episode controls into the stub and registers the play, pause and buttons views
     * for long-press context menus. It then finds activityIndex, restores a saved track and loads
     * the intent's track. Finally it loads the content ad, points the volume keys at the music
     * stream and applies the theme tint.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast13429_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own root id, so later findViewById calls such as
            // R.id.music_controls still resolve.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityIndex == -1) {
            final int[] ids = new int[]{
                    R.array.activity_000_classes,
                    R.array.hidden_activity_classes
            };
            // The first array with a match wins, and activityIndex is the position within that
            // array.
            for (final int resourceId : ids) {
                final String[] entries = getResources().getStringArray(resourceId);
                for (int resourceIndex = 0; resourceIndex < entries.length; resourceIndex++) {
                    final String entry = entries[resourceIndex];

                    // Each entry is a class name relative to the package: an entry "Podcast13429"
                    // becomes the package name plus ".Podcast13429" and matches.
                    final String canonicalName = getPackageName() + "." + entry;
                    if ("com.mivorio.dev476632.app488330.Podcast13429".equals(canonicalName)) {
                        activityIndex = resourceIndex;
                        break;
                    }
                }
                if (activityIndex != -1) {
                    break;
                }
            }
        }

        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // This runs only when playlist is already set and no track index was restored. The
        // playlist is then replaced from the manager before the intent's TRACK_INDEX is loaded.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast13429_PlaylistManager.getPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from the current state each time it opens. Without a cache
     * service or playlist only the header is set. A remote, uncached file gets download, cancel
     * and stream entries; other files get play. Both get pause and stop while the service plays
     * this track, rewind when the bar is past zero, and delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        boolean isDownloadable = item != null && item.isRemote()
                && !audioCacheService.isCached(getCurrentFile());

        if (isDownloadable) {
            if (downloadEnabled && canBeDownloaded(getCurrentFile())) {
                addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            boolean streamEnabled;
            final String uri = getCurrentFile();
            if (audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getState(uri);
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                streamEnabled = state != CacheItem.CacheState.STREAMING
                        && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING
                        && state != CacheItem.CacheState.PAUSED;
            } else {
                streamEnabled = false;
            }

            if (streamEnabled) {
                final int baseResourceId;
                baseResourceId = R.string.audio_context_menu_stream;
                addMenuItem(menu, MENU_PLAY_STREAM, baseResourceId);
            }
            if (isPlayingCurrent() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService == null) {
                // With no service, isPlayingCurrent is false, so play is always added and
                // audioService is never dereferenced.
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        // audioCacheService cannot be null here, since the method returned earlier when it was.
        if (audioCacheService.isCached(getCurrentFile())) {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the items whose visibility changes later, and shows share as an
     * always-visible action, or removes it when sharing is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // pass along the menu items we might want to hide/show
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes over the manager's playlist if there is one, then loads the new intent's TRACK_INDEX.
     * An index of -1 keeps the track already shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist pl = Podcast13429_PlaylistManager.getPlaylist();
            if (pl != null) {
                playlist = pl;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Toolbar actions. Download, cancel, delete and rewind work like their context-menu twins, and
     * go-to-current-track loads the playlist's current index or shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app488330.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app488330.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app488330.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setValue(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                String content = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem episodeItem = playlist.getItem(trackIndex);
                    if (episodeItem != null) {
                        String itemTitle = episodeItem.title;
                        String artist = episodeItem.artist;
                        String album = episodeItem.album;
                        String pubDate = episodeItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        // The share text is the title with artist, album and date in parentheses,
                        // each added only if present. For example, artist "A" and a date without
                        // album give "Title (A, date)"; with only a date there is no leading
                        // comma.
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date pubDateObj = DateParser.parse(pubDate);
                                    if (pubDateObj != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(
                                                this,
                                                pubDateObj.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasDate) {
                                    Date pubDateObj = DateParser.parse(pubDate);
                                    if (pubDateObj != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(
                                                this,
                                                pubDateObj.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDateObj = DateParser.parse(pubDate);
                                if (pubDateObj != null) {
                                    itemTitle += DateUtils.formatDateTime(
                                            this,
                                            pubDateObj.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        // The episode uri follows the title after a space, and the result is put
                        // into the listening_to string.
                        content = itemTitle + " " + episodeItem.uri;
                    }
                    title = content;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app488330.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is prepared and sets visibility directly, unlike updateMenuItems,
     * which only applies changes. Cancel here is shown for both QUEUED and DOWNLOADING, and every
     * download item also needs downloadEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean servicePlaylistLoaded = playlist.matches(audioService.getPlaylist());
                final int index = playlist.getCurrentIndex();
                final boolean validIndex = index != -1;
                // Shown when the service holds this playlist, the playlist has a current index,
                // and that index is not the one on screen.
                final boolean showItem = servicePlaylistLoaded
                        && validIndex
                        && index != trackIndex;
                gotoTrackItem.setVisible(showItem);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem ai = playlist.getItem(trackIndex);
            boolean isDownloadable = ai != null && ai.isRemote()
                    && !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                boolean isVisible = isDownloadable
                        && canBeDownloaded(uri);
                downloadItem.setVisible(isVisible);
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = isDownloadable
                        && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(isVisible);
            }
            if (deleteItem != null) {
                boolean isVisible = ai != null && ai.isRemote() && audioCacheService.isCached(getCurrentFile());
                deleteItem.setVisible(isVisible);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order matters. The playlist and track are loaded before the bindings, so the connection
     * callbacks find them set. The audio service is only bound here, with action START and player
     * type 2, while the cache service is both started and bound. Each receiver is created and
     * registered once per start, since onStop nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();


        if (playlist == null) {
            playlist = Podcast13429_PlaylistManager.getPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev476632.app488330.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev476632.app488330.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // When the cache service is still bound, it reloads the shared file and switches back to
        // this screen's cache file, the same pair the connection callback runs.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev476632.app488330.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.loadForMerge("audio_cache.dat");
            audioCacheService.switchTo("Podcast13429_cache.dat");
        }


        // create our instances
        IntentFilter intentFilter;
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            intentFilter = new IntentFilter(FileDownloaderReceiver.ACTION_DOWNLOADED);
            intentFilter.addAction(FileDownloaderReceiver.ACTION_PROGRESS);
            intentFilter.addAction(FileDownloaderReceiver.ACTION_CANCELLED);
            intentFilter.addAction(FileDownloaderReceiver.ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            intentFilter = new IntentFilter(AudioCacheServiceReceiver.ACTION_DOWNLOADED);
            intentFilter.addAction(AudioCacheServiceReceiver.ACTION_LOADED);
            intentFilter.addAction(AudioCacheServiceReceiver.ACTION_DOWNLOADING);
            intentFilter.addAction(AudioCacheServiceReceiver.ACTION_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheServiceReceiver.ACTION_ALREADY_IN_CACHE);
            intentFilter.addAction(AudioCacheServiceReceiver.ACTION_DELETED);
            intentFilter.addAction(AudioCacheServiceReceiver.ACTION_CANCELLED);
            intentFilter.addAction(AudioCacheServiceReceiver.ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        setupSeekBar();
    }

    /**
     * Requests the cache save while the service reference is still set, then unbinds both
     * services, clears their references and flags, and unregisters the receivers. After this,
     * onStart rebinds and re-registers from scratch.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, this.audioCacheService);

        // A bind still pending, or one whose service disconnected, is released too.
        if (serviceBinding == true) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheServiceStarted == true) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }


        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // These views are looked up again on the next use, since both are read through null
        // checks.
        statusView = null;
        seekBar = null;

    }

    /**
     * A titleColor of -1 leaves the backgrounds alone. The accent colour goes to
     * applyToolbarColor, where -1 means the tint is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int accentColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected void setContentView() {

            setContentView(R.layout.audio_episode_main);

    }

    /**
     * Reacts to cache service broadcasts about the shown file. LOADED is filtered by cache file
     * name and the others by uri; ERROR and STATUS_CHANGE read the FILE extra, while the rest read
     * FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {   // BroadcastReceiver methods
        public static final String ACTION_LOADED = "com.mivorio.dev476632.app488330.AudioCache.broadcast.LOADED";
        public static final String ACTION_DOWNLOADING = "com.mivorio.dev476632.app488330.AudioCache.broadcast.DOWNLOADING";
        public static final String ACTION_DOWNLOADED = "com.mivorio.dev476632.app488330.AudioCache.broadcast.DOWNLOADED";
        public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev476632.app488330.AudioCache.broadcast.ALREADY_IN_CACHE";
        public static final String ACTION_DELETED = "com.mivorio.dev476632.app488330.AudioCache.broadcast.DELETED";
        public static final String ACTION_CANCELLED = "com.mivorio.dev476632.app488330.AudioCache.broadcast.CANCELLED";
        public static final String ACTION_ERROR = "com.mivorio.dev476632.app488330.AudioCache.broadcast.ERROR";
        public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev476632.app488330.AudioCache.broadcast.STATUS_CHANGE";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ACTION_LOADED.equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu update.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast13429_cache.dat"))) {
                    updateMenuItems();
                }
            } else if (ACTION_DOWNLOADING.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if (ACTION_DOWNLOADED.equals(action) || ACTION_ALREADY_IN_CACHE.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);
                        // The state is stored as DOWNLOADED together with the service's current
                        // position when the service is on this episode. Otherwise -1 means only the
                        // state is stored.
                        if (audioCacheService != null && playlist != null) {
                            int progress = isPlayingCurrent() ? audioService.getCurrentPosition() : -1;
                            if (progress != -1) {
                                audioCacheService.setValue(uri, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if (ACTION_DELETED.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // The deleted message stays for 4.5 s. After that, the status falls back
                        // to the service's play state when it is on this episode, or else to the
                        // file's cache state.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (isPlayingCurrent()) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getState(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getState(getCurrentFile()));
                                    }
                                    // The menus are refreshed after the delay too, since delete
                                    // and download visibility depend on the new cache state.
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast13429_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if (ACTION_STATUS_CHANGE.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String stateString = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.STATUS");
                        if (stateString != null) {
                            // The STATUS extra must name a CacheState constant; Enum.valueOf
                            // throws IllegalArgumentException for any other name.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
                            setStatusState(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses playback, which has an effect only when the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(final View view) {
            pausePlayback();
        }
    }

    /**
     * Plays the shown track in the mode read from preferences at onStart.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(final View v) {
            playTrack(playMode);

            // analytics
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reacts to audio service broadcasts. State changes update the controls only for player type 2
     * when the broadcast item is the playlist's current item and that is the shown track; any
     * other state change resets the progress and shows play. Position updates are applied to the
     * shown file and stored in the cache.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public static final String ACTION_STATE_CHANGED = "com.mivorio.dev476632.app488330.broadcast.STATE_CHANGED";
        public static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev476632.app488330.broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String ACTION_POSITION_CHANGED = "com.mivorio.dev476632.app488330.broadcast.POSITION_CHANGED";
        public static final String ACTION_TRACK_CHANGED = "com.mivorio.dev476632.app488330.broadcast.TRACK_CHANGED";
        public static final String ACTION_ERROR = "com.mivorio.dev476632.app488330.broadcast.ERROR";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ACTION_STATE_CHANGED.equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev476632.app488330.extra.PLAYER_TYPE", 0);
                final AudioItem extraItem = (AudioItem)
                        intent.getParcelableExtra("com.mivorio.dev476632.app488330.extra.CURRENT_ITEM");
                // only react to changes of the track shown here
                if (playerType == 2
                        && playlist != null
                        && extraItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && extraItem.isSameAs(playlist.getCurrentItem())) {
                    // STATE must name a PlayerState constant; valueOf throws for any other name or
                    // for null.
                    final AudioService.PlayerState state = AudioService.PlayerState
                            .valueOf(stateName);
                    final boolean controlPlaying = state == AudioService.PlayerState.Playing;
                    setControlsPlaying(controlPlaying);

                    if (state == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        setStatusState(CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlayerState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        startBlinking();
                        if (playlist == null) {
                            return;
                        }
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()
                                && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }

                    final boolean isPlaying = AudioService.PlayerState
                            .valueOf(stateName) == AudioService.PlayerState.Playing;
                    // Only a change to Playing refreshes the go-to-current-track item.
                    if (isPlaying) {
                        updateMenuVisibility();
                    }
                } else {
                    // not active track, clear UI
                    resetProgress();
                    setControlsPlaying(false);
                    startBlinking();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev476632.app488330.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setValue(file, position);
                    }
                }
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev476632.app488330.extra.TRACK_INDEX", -1);
                // Follows the service to the next track so the screen shows what is playing. A
                // broadcast for the track already shown causes no reload.
                if (index != trackIndex) {
                    loadTrack(index);
                }
            } else if (ACTION_ERROR.equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService == null) {
                    return;
                }
                setStatusState(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Shows download progress for the shown file. When the total size is known it shows a text and
     * a progress bar; otherwise it shows only the downloaded byte count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {   // BroadcastReceiver methods
        public static final String ACTION_DOWNLOADED = "com.mivorio.dev476632.app488330.FileDownloader.broadcast.DOWNLOADED";
        public static final String ACTION_PROGRESS = "com.mivorio.dev476632.app488330.FileDownloader.broadcast.PROGRESS";
        public static final String ACTION_CANCELLED = "com.mivorio.dev476632.app488330.FileDownloader.broadcast.CANCELLED";
        public static final String ACTION_ERROR = "com.mivorio.dev476632.app488330.FileDownloader.broadcast.ERROR";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ACTION_PROGRESS.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app488330.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app488330.extra.TOTAL_BYTES", 0);
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatByteProgress(context,
                                    progressBytes,
                                    totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            // The bar works in kilobytes, not bytes, so large files fit its int
                            // range. With 1200 of 2400 KB it is half full and visible; at 2400 of
                            // 2400 it is hidden.
                            int progressKB = TimeFormatter.toKilobytes(progressBytes);
                            int totalKB = TimeFormatter.toKilobytes(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKB);
                                downloadProgress.setProgress(progressKB);
                                downloadProgress.setVisibility((progressKB < totalKB) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatByteCount(context,
                                    progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        // Both cancel and error hide the bar, so it never shows a stalled
                        // download.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
