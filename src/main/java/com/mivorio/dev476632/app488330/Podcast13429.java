/*
 * Shows a podcast's episode list in a RecyclerView, plays it through a bound AudioService and
 * downloads episodes through a bound AudioCacheService. The playlist is either built in onCreate
 * from four resource string arrays or loaded and expanded by Podcast13429_PlaylistManager. The
 * manager's results come back as local broadcasts to an inner receiver. onStart binds both
 * services and registers four receivers; onStop saves, cancels the sync task, unbinds and
 * unregisters, so the service fields can only be used in between. CacheSyncTask brings each item's
 * cache state in line on a worker thread and then redraws the rows.
 */
package com.mivorio.dev476632.app488330;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Row clicks and context menus come from PlaylistAdapter through the two adapter interfaces;
 * refreshAdapter passes this activity as the adapter's first three constructor arguments.
 */
public class Podcast13429 extends MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Named preference file that holds only the repeat mode, under REPEAT_MODE; the scroll index
	 * and player state go to getPreferences, the activity's own file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev476632.app488330.SoundBoardActivity";

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle. Showing
     * GETTING_INFO_DIALOG_ID is what starts a track lookup, because onPrepareDialog launches the
     * task; INFO_DIALOG_ID then shows the result.
     */
    private static final int INFO_DIALOG_ID = 2;
    private static final int GETTING_INFO_DIALOG_ID = 3;

	/**
	 * Each code has three roles: the value kept in pendingRequestCode, the request code of the
	 * storage permission request, and the key that onRequestPermissionsResult and
	 * applyWithStoragePermission map back to a RingtoneManager type.
	 */
	private final static int RINGTONE_REQUEST = 1;
	private final static int NOTIFICATION_REQUEST = 2;
	private final static int ALARM_REQUEST = 3;

	/**
	 * Result code for the system write-settings screen, distinct from the ringtone codes so
	 * onActivityResult can tell this return apart and resume the parked request.
	 */
	private final static int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Context menu items carry the action in their group and the track position in their item id,
	 * so onContextItemSelected switches on the group and reads the index from the id.
	 */
	private final static int MENU_GROUP_RINGTONE = 1;
	private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private final static int MENU_GROUP_ALARM_SOUND = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_PLAY = 11;
	private final static int MENU_GROUP_DOWNLOAD = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_STREAM = 14;
	private final static int MENU_GROUP_PLAY = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_REWIND = 18;
	private final static int MENU_GROUP_DELETE = 19;

	/**
	 * File name passed with every load, save and expand request sent to the playlist manager, and
	 * to the load intent embedded in play intents.
	 */
	private final static String PLAYLIST_FILENAME = "Podcast13429_playlist.json";

	/**
	 * When the cache service connects, and on later starts while it is still bound,
	 * AUDIO_CACHE_FILENAME is merged in first and PLAYLIST_CACHE_FILENAME then becomes the active
	 * file; a LOADED broadcast for either name triggers a resync.
	 */
	private final static String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private final static String PLAYLIST_CACHE_FILENAME = "Podcast13429_cache.dat";

	/**
	 * When false, the context menu offers neither Download nor Download and play; cancel, stream
	 * and the other entries are unaffected.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the tag
	 * "material".
	 */
	private static MivorioActivity.ParentCheck parentChecker = new MivorioActivity.ParentCheck();

	/**
	 * Both service fields are set only by the connection callbacks and cleared in onStop or
	 * onDestroy, hence the null tests before their use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheStarted means onStart asked for a bind; cacheBound means the connection has arrived.
	 * onStop unbinds on cacheStarted, so a bind still waiting for its callback is released too.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds only the newest sync; startCacheSync replaces it without cancelling the previous one,
	 * and onStop cancels whichever task is held.
	 */
	private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View infoDialogView;
	/**
	 * The track info fields are what the info dialog shows. They are saved with the instance state
	 * and restored in onCreate, so a recreated activity can show the dialog again without a new
	 * lookup; trackInfoScrollY restores the description's scroll.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, from the context menu choice until showTrackInfo or a
	 * failure clears it; saved as GettingTrackInfo so a recreated activity knows a lookup was
	 * under way.
	 */
	AudioItem pendingInfoItem;
    /**
     * Running lookup task; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoTask infoTask;
    /**
     * Last text a metadata listener reported. isNewBadHtml compares against it, so the same text
     * raises no second toast. It is saved across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager rather than from resource arrays; it
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both a playlist and the audio service exist; refreshAdapter
	 * or onServiceConnected clears it after use.
	 */
	private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until onCreateOptionsMenu finds it, and null again when the menu has
     * no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the menu item existed. onCreateOptionsMenu reads it
     * to start the spinner late, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible; its OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The displayed playlist. When the audio service holds a matching playlist, onServiceConnected
	 * replaces this with the service's own instance, so changes to the index and player state are
	 * seen by both.
	 */
	private Playlist playlist;
	private CacheListener cacheListener;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * Resource id of the app title, looked up once in onCreate and used for the fallback share
	 * text.
	 */
	int appTitleResId = -1;
	/**
	 * A ringtone request parked while permissions are asked for; -1 in both means none. Each
	 * outcome of the dialogs or of the permission result sets them back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Play mode, read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * audioBindStarted is set when bindService is called and stays set if the service disconnects;
	 * onStop unbinds based on it, not on audioBound.
	 */
	private boolean audioBound = false;
	private boolean audioBindStarted = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeCurrentVisible = false;
    private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	// track index to play once the audio service is bound and the playlist is ready
	private int autoPlayTrack = -1;

	/**
	 * When the audio service connects, this adopts or supplies the playlist, then starts a cache
	 * sync and any auto-play the launch asked for.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The service instance comes from the reference held in the AudioBinder.
			audioService = (AudioService)((AudioBinder)binder).serviceReference.get();
			audioBound = true;

            // Without a playlist there is nothing to hand over yet; the playlist receiver or
            // refreshAdapter deals with the service later.
            if (playlist != null && audioService != null) {

				Playlist previousPlaylist = audioService.getPlaylist();
				// A service that already holds a non-empty playlist keeps it. If that playlist
				// matches ours, ours is swapped for the service's instance so both sides share the
				// current index and state; a different playlist is left playing untouched. An
				// empty or absent one is replaced by ours.
				if (previousPlaylist != null && previousPlaylist.size() != 0)
				{
					boolean samePlaylist = playlist.matches(previousPlaylist);
					if (samePlaylist)
					{
						playlist = previousPlaylist;
						// Player type 2 is the value every intent in this class sends as
						// PLAYER_TYPE.
						audioService.playerType = 2;
						audioService.setUseCache(true);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(previousPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}

                // A sync now lets the rows show the player's state for the current item.
                startCacheSync();
                // The seek bar and the blink timer are hooked up only when the service is on this
                // playlist.
                if (isPlayingPlaylist())
                {
                	showPlayerState(audioService.getState());
                }

				// A track named in the launch intent wins over the generic auto-play; both are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Rebuilds the menu so onPrepareOptionsMenu can show or hide goto_current_track for
			// the new service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference, and
			// audioBindStarted stays set so onStop still unbinds.
			audioBound = false;
		}
	};

	/**
	 * Attaches the adapter and the player to the cache service and starts a sync once it connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((AudioBinder)binder).serviceReference.get();
			cacheBound = true;

			// Merges the shared audio cache file before switching to this playlist's file; onStart
			// repeats the same pair while bound.
			audioCacheService.loadForMerge(AUDIO_CACHE_FILENAME);
            audioCacheService.switchTo(PLAYLIST_CACHE_FILENAME);

			// The player uses the cache only when it is playing this playlist.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
			{
				audioService.setUseCache(true);
			}

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
            	// The adapter reads each row's cache state from the service, which serves as its
            	// CacheListener.
            	adapter.setCacheListener(audioCacheService);
            }

            startCacheSync();
        }

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Detaches the adapter so it no longer reads from the lost service.
			cacheListener = null;

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
            	adapter.setCacheListener((CacheListener)null);
            }
		}
	};

	// toggles the visibility of the current time view
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The flag is applied and then flipped, so the label shows on one tick and hides on
			// the next.
			if (timeCurrentView != null)
			{
				if (timeCurrentVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeCurrentVisible = !timeCurrentVisible;
			}
		}
	});

	private Runnable updateProgressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the UI thread through the seek bar's post. It reposts itself every 1000 ms
			// while the service is playing, so the chain ends on its own once playback stops.
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// -1 means the service has no position; the bar is handed the -1 as well, and the
				// label reads 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeCurrentText(TimeFormatter.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeCurrentText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(Podcast13429.this.updateProgressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Wraps the play intent for later use, such as the cache service starting playback after a
	 * download. Pending intents that differ only in extras count as the same, so callers pass a
	 * fresh request code from RequestCodeGenerator; otherwise a second call would get back the
	 * first intent with its old extras.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String customMessage, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, customMessage), 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String customMessage)
	{
		// The intent asks the service to play trackIndex, tagged with the playlist id when there
		// is a playlist, the manager prefix and an optional title.
		Intent serviceIntent = new Intent("com.mivorio.dev476632.app488330.audio.action.PLAY", null, context, AudioService.class);

		serviceIntent.putExtra("com.mivorio.dev476632.app488330.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.mivorio.dev476632.app488330.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            serviceIntent.putExtra("com.mivorio.dev476632.app488330.extra.PLAYLIST_ID", playlist.id);
        }
        serviceIntent.putExtra("com.mivorio.dev476632.app488330.extra.PLAYLIST_MANAGER_PREFIX", Podcast13429_PlaylistManager.getPrefix());

        if (customMessage != null && !customMessage.isEmpty()) {
	    	serviceIntent.putExtra("com.mivorio.dev476632.app488330.extra.TITLE", customMessage);
        }

        // A pending load of the playlist file goes along as an extra, so whoever receives the play
        // intent can start the manager's load; it gets its own request code for the same reason
        // given above.
        Intent loadIntent = Podcast13429_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev476632.app488330.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));

		return serviceIntent;
	}

	/**
	 * Builds the share text: the title, then any details in parentheses, then a space and the uri.
	 * For example title Ep 1, artist A, no album and a date gives "Ep 1 (A, <short date>) <uri>".
	 * Without a title only the uri is used, and a null item gives an empty string; either way the
	 * result is placed in the listening_to resource.
	 */
	private String buildTrackTitle(AudioItem item)
	{
		String shareText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String pubDate = item.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = pubDate != null && pubDate.length() > 0;

				if (hasArtist || hasAlbum || hasDate)
				{
					// Artist, album and date are joined with commas in that order, each only when
					// present; album alone or date alone appears without a leading comma.
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasDate)
						{
							Date date = DateParser.parse(pubDate);
							// The date is shown abbreviated and without a time, in the device's
							// locale format.
							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasDate)
						{
							Date date = DateParser.parse(pubDate);
							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						Date date = DateParser.parse(pubDate);
						details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				shareText = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					shareText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	private void applyWithStoragePermission(int requestCode, int trackIndex)
	{
		// The pending fields are stored first so the rationale dialog and
		// onRequestPermissionsResult can find the request after this method returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// There are three outcomes: with permission the ringtone is applied now; after an earlier
		// refusal a rationale dialog asks before requesting; otherwise the system request is made
		// straight away with requestCode.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Podcast13429.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
						break;
					// Negative falls through to default, so a refusal clears the pending request
					// just like any other button.
					case DialogInterface.BUTTON_NEGATIVE:
						// user didn't want to give permission
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
				}, new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
					}
				);
				// The request stays pending until the dialog is answered.
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// Maps the request code to a RingtoneManager type; an unknown code applies nothing but
		// still clears the pending fields.
		switch (requestCode)
		{
		case RINGTONE_REQUEST:
			applyRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_REQUEST:
			applyRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_REQUEST:
			applyRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file with the given maximum
	 * age. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
        Intent loadIntent = new Intent("com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.action.LOAD", null, this, Podcast13429_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev476632.app488330.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev476632.app488330.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
	}

	private void showTrackInfo(final AudioItem pendingItem, final TrackStats trackStats)
	{
        // Clears the lookup state at once, so a cancel of the progress dialog no longer finds a
        // task to cancel.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
			// The dialog steps go through the handler, which was created with the activity on the
			// main thread, so they run there whatever thread the listener calls from.
			handler.post(new Runnable()
			{
			@Override
			public void run()
			{
                // The progress dialog is removed before the info dialog opens, and
                // trackInfoScrollY is reset so a new description starts at the top.
                removeDialog(GETTING_INFO_DIALOG_ID);
                setTrackInfo(pendingItem, trackStats);
				trackInfoScrollY = 0;
                showingTrackInfo = true;
				showDialog(INFO_DIALOG_ID);
				isNewBadHtml(pendingItem.uri);
			}
			});
        }
	}

	/**
	 * Sets the mode on the service and on the playlist and persists its enum name under
	 * REPEAT_MODE; commit writes synchronously. The options menu passes a null message and so
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null)
	    {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null)
	        {
	        	editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
	        }
	    }

		showToast(toastMsg);
	}

	/**
	 * The mode that setRepeatMode stored, OFF before any was chosen.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// valueOf throws for a stored text that is not a constant name; only setRepeatMode writes
		// this key here.
		return Playlist.RepeatMode.valueOf(getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
	}

	/**
	 * Applies the mode to this playlist and to the one the service plays, when it is this one.
	 * Returns false when there is no playlist.
	 */
	private boolean setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		if (playlist == null)
		{
			return false;
		}
		// The service's playlist may be a separate matching instance, so it is updated too when
		// isPlayingPlaylist holds.
		playlist.shuffleMode = shuffleMode;
		if (isPlayingPlaylist())
		{
			audioService.getPlaylist().shuffleMode = shuffleMode;
		}
		showToast(toastMsg);
		return true;
	}

	/**
	 * A null or empty toastMsg shows no toast.
	 */
	private void showToast(String toastMsg)
	{
		if (toastMsg != null && toastMsg.length() > 0)
		{
			// One toast is created and reused, so a new message replaces the shown text instead of
			// queueing another toast.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	/**
	 * Fills the fields that onPrepareDialog shows. With stats, the current song, when there is
	 * one, follows the title after a blank line: "Show" and "Song" give Show, an empty line, then
	 * Song. The stats section is five lines joined by the system line separator. Without stats,
	 * that section is empty and so hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackStats trackStats)
	{
        String br = System.getProperty("line.separator");
        // Compared by reference with the shared empty instance, which showTrackInfo receives when
        // a lookup is skipped.
        if (trackStats != null && trackStats != TrackStats.empty())
        {
            trackInfoTitle = (trackStats.getCurrentSong().length() > 0) ? (item.title + br + br + trackStats.getCurrentSong()) : item.title;
            // Status reads online when serverStatus is nonzero; the rest of the section gives
            // current and unique listeners, peak, maximum and bitrate, each on its own line.
            trackInfoShoutcast = getString(trackStats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                    getString(R.string.metadata_current_listeners, trackStats.currentListeners, trackStats.uniqueListeners) + br +
                    getString(R.string.metadata_peak_listeners, trackStats.peakListeners) + br +
                    getString(R.string.metadata_max_listeners, trackStats.maxListeners) + br +
                    getString(R.string.metadata_bitrate, trackStats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Items carry no year, so that section stays hidden in the info dialog.
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons, and its which argument tells them apart; dismissing
		// with back calls cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean isCachedFilePresent(String cacheFilename)
	{
		// False without a cache service or with a null or empty name; otherwise tells whether the
		// file exists in the service's cache directory.
		return audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0 && new File(audioCacheService.getCacheDirectory(), cacheFilename).exists();
	}

	private boolean isNewBadHtml(String html)
	{
		// A null text is never new; any other text is new unless it equals the last one recorded.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * From API 23 on, writing system settings needs the user to turn on a switch on a system
	 * screen. The request is parked, and OK opens that screen for this app's package.
	 * onActivityResult then continues to the storage permission step.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
			case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.mivorio.dev476632.app488330"));
				startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// user didn't want to give permission
			default:
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		}, new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			}
		);
	}

	// Hands the given playlist to the audio service, keeping the current track of the service's playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// With no service playlist, the new one is simply handed over below.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.ensureLoaded is called before the comparison below.
				Playlist.ensureLoaded();
				Playlist current = playlist;
				// Same means our current playlist is the service's instance, or equal to it in
				// every listed field; in that case the new playlist keeps its own index.
				boolean same = true;
				if (current != servicePlaylist)
				{
					if (current != null)
					{
						if (!EqualityUtils.areEqual(servicePlaylist.name, current.name) || !EqualityUtils.areEqual(servicePlaylist.id, current.id)
								|| !EqualityUtils.areEqual(servicePlaylist.source, current.source) || !EqualityUtils.areEqual(servicePlaylist.audioFolder, current.audioFolder)
								|| !EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualityUtils.areEqual(servicePlaylist.sourceUrl, current.sourceUrl)
								|| !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) || !EqualityUtils.areEqual(servicePlaylist.lastModified, current.lastModified)
								|| !EqualityUtils.areEqual(servicePlaylist.items, current.items) || !EqualityUtils.areEqual(servicePlaylist.key, current.key))
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}

				if (!same)
				{
					// A service playing some other playlist keeps it, because the method returns
					// before setPlaylist.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's index is kept when its item is the one the service is playing.
					// Otherwise the playing item is looked up in the new list, first with equals
					// and then by uri. For example, a service on index 3 whose playing item now
					// sits at 5 in the new list moves the new list to 5; an item not found leaves
					// the index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = -1;
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's live player state, which the context menu
				// reads later.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Remembered for onSaveInstanceState. The view is looked up once and cached until playTrack or
	 * onStop clears it.
	 */
	private void setStatusText(String statusTextArg)
	{
		statusText = statusTextArg;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(statusTextArg);
		}
	}

	/**
	 * Moves the playlist to the track before anything else; nothing more happens without an
	 * adapter item or a service.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null)
		{
			// The service gets this playlist on each call, with cache use turned on.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev476632.app488330.extra.TRACK_INDEX", trackIndex);

			if (this.audioCacheService != null)
			{
				// Resumes at the position the cache service recorded for this uri; a negative
				// value sends no SEEK_TO.
				int seekPosition = this.audioCacheService.getValue(audioItem.uri);
				if (seekPosition >= 0)
				{
					intent.putExtra("com.mivorio.dev476632.app488330.extra.SEEK_TO", seekPosition);
				}
			}

			startService(intent);

			// Cleared so the next setStatusText looks the view up again.
			trackTitleView = null;

			// If the service is not bound yet, the play intent also serves as the bind intent.
			if (!audioBound)
			{
		        audioBindStarted = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

    /**
     * Checks in order: storage mounted, a playlist, an item at the index, not a live stream, and
     * the phone check for the ringtone type. Each failure shows a long toast and stops. Success
     * hands the item, audio folder and type to SetRingtoneService, whose broadcasts onStart
     * registers for.
     */
    private void applyRingtone(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// The ringtone type is refused when isNotPhoneDevice returns false, which
					// happens only when the telephony manager reports PHONE_TYPE_NONE;
					// notification and alarm sounds skip this check.
					if (!isNotPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev476632.app488330.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev476632.app488330.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.mivorio.dev476632.app488330.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Names the type for toasts; only the three RingtoneManager types are accepted, and any other
	 * value throws.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String type = null;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			type = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			type = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}

    /**
     * Gives "podcast_event", the lower-cased type followed by _event.
     */
    private static String analyticsEventName() {

        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A template playlist with key, source, shuffle mode, repeat OFF and id is handed
     * over first through CopyPlaylist. The result arrives as PLAYLIST_EXPANDED, or as an ERROR
     * with ERROR_EXPANDING status; either one hides the spinner started here.
     */
    private void expandPlaylist() {

        Intent fetchIntent = new Intent("com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast13429_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.key = "Podcast13429/podcast_playlist_0";

        playlistBuilder.source = Playlist.Source.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = "com.mivorio.dev476632.app488330.Podcast13429_Episode";

        Podcast13429_PlaylistManager.CopyPlaylist(playlistBuilder.build());

        fetchIntent.putExtra("com.mivorio.dev476632.app488330.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13429_track_files);
        fetchIntent.putExtra("com.mivorio.dev476632.app488330.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13429_track_titles);
        fetchIntent.putExtra("com.mivorio.dev476632.app488330.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13429_track_descriptions);
        fetchIntent.putExtra("com.mivorio.dev476632.app488330.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13429_track_types);

        fetchIntent.putExtra("com.mivorio.dev476632.app488330.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        fetchIntent.putExtra("com.mivorio.dev476632.app488330.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(fetchIntent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the playlist and cache
     * service, then restores the saved scroll position. With both a playlist and a service present
     * it handles auto-play; otherwise a pending autoPlayTrack waits for onServiceConnected.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheListener(audioCacheService);
                }
			}
        }

		restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
			// A requested track starts only when the service is stopped, or paused on another
			// playlist, so a launch never cuts into something playing nor into a pause on this
			// playlist. The request is dropped either way.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoPlay)
				{
					// Returning early skips the clear below, which does no harm because the flag
					// is already false here.
					return;
				}

				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
        }
	}

	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
    {
		Playlist.ShuffleMode shuffleMode = null;

    	if (shuffleMode == null)
    	{
    		if (playlist != null)
    		{
            	shuffleMode = playlist.shuffleMode;
    		}
    		else if (audioService != null)
    		{
    			shuffleMode = audioService.getShuffleMode();
    		}
    		else
    		{
    			// In onCreate, before any playlist exists or any bind, this gives SEQUENTIAL for
    			// the built playlist.
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}

    	return shuffleMode;
	}

    private void restoreScrollPosition()
    {
        // Reads the listIndex that savePlaybackState stored, or 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

	/**
	 * Joins the position display to the service while it plays this playlist, on the same states
	 * as the episode screen: the bar takes the service's duration, Playing posts the progress
	 * updates, and the time blinks except while paused.
	 */
	private void showPlayerState(AudioService.PlayerState state)
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			// The bar's range is the service's duration, read again on every state change.
			seekBar.setMax(audioService.getDuration());
			if (state == AudioService.PlayerState.Playing)
			{
				// Removing first keeps a single progress chain running even when Playing arrives
				// twice.
				seekBar.removeCallbacks(updateProgressRunnable);
				seekBar.post(updateProgressRunnable);
			}
		}
		if (state == AudioService.PlayerState.Paused)
		{
			// Stopping the blink can leave the label hidden, so it is forced visible.
			blinkTimer.stop();
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			blinkTimer.start();
		}
	}

	private void setTimeCurrentText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, with a playlist,
     * the player state name and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int currentScrollIndex = (firstVisible != RecyclerView.NO_POSITION) ? firstVisible : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentScrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	private boolean isPlayingPlaylist()
	{
		// True when the service holds a playlist matching ours, whatever the player is doing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 this permission is granted at install, so no check is needed.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void startCacheSync()
	{
		// Each call makes a new task, and execute queues it on AsyncTask's serial executor, so
		// syncs run one after another; the field keeps the newest one for onStop to cancel.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

    private boolean isNotPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True with no telephony manager, or with any phone type other than NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // Shows a ProgressBar as the refresh item's action view; before the menu exists the
            // request is parked in refreshSpinning for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshSpinning = false;
        }
        else
        {
            // the menu item isn't ready yet, so start the spinner once it is created
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // Restores the normal icon and drops any parked request.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshSpinning = false;
    }

    private void savePlaylist() {

        // With no playlist there is nothing to save.
        if (playlist == null) return;
        // The current playlist is copied into the manager before the SAVE request is sent.
        Intent saveIntent = new Intent("com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.action.SAVE", null, this, Podcast13429_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev476632.app488330.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Podcast13429_PlaylistManager.CopyPlaylist(playlist);
        startService(saveIntent);
    }

	@Override
	public void onItemClick(int position)
	{
        // Negative positions are ignored.
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast13429_Episode.class);
        // CLEAR_TOP brings an existing episode screen forward and closes anything above it. The
        // playlist goes over through CopyPlaylist rather than in the intent, and the launch goes
        // through AdHelper.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast13429_PlaylistManager.CopyPlaylist(playlist);
        AdHelper.launch(this, new ActivityLauncher(this, intent));
	}

	/**
	 * The entries depend on the item and on the cache service. Without the cache service only the
	 * header and, with shareEnabled, Share appear. A downloadable remote item not yet cached gets
	 * download, stream and playback entries chosen by cache state and the live service. Any other
	 * item gets play, pause, stop, rewind and delete, chosen by the playlist's stored player
	 * state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
				{
					if (downloadEnabled)
					{
						CacheItem.CacheState cacheState;
						// Download is offered in any state except QUEUED, DOWNLOADING, DOWNLOADED
						// or PLAYING, and Download and play is also left out while STREAMING. For
						// example, a STREAMING item shows Download but not Download and play.
						if (audioCacheService != null
								&& (cacheState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING)
						{
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(MENU_GROUP_DOWNLOAD_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only while a download is running.
					if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamState;
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					if (audioCacheService != null
							&& (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING)
					{
						menu.add(MENU_GROUP_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// A row is current when the service holds this playlist and the row is its
					// current index.
					boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);

					if (isCurrent && audioService.isPlaying())
					{
						menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
					}

					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

						// Rewind needs a position past the start; for other rows, the else branch
						// uses the resume position the cache service stored instead.
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getValue(item.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
					// These choices use playlist.playerState, the copy that syncServicePlaylist
					// took from the service, not a live query; a row that is not current always
					// gets Play.
					AudioService.PlayerState currentState = playlist.playerState;

					if (!isCurrent || currentState != AudioService.PlayerState.Playing)
					{
						menu.add(MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (isCurrent)
					{
						// Pause also covers Preparing, and Stop shows in every state except
						// Stopped.
						if (currentState == AudioService.PlayerState.Playing || currentState == AudioService.PlayerState.Preparing)
						{
							menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
						}

						if (currentState != AudioService.PlayerState.Stopped)
						{
							menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getValue(item.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for items the cache service reports as cached.
					if (item != null && audioCacheService.isCached(item.uri))
					{
						menu.add(MENU_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for any valid row while shareEnabled holds.
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
        }
	}

	/**
	 * The analytics title is the activity title resource; the type below is the fixed text
	 * Podcast.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast13429_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen: if the switch is now on and a request is
		// parked, the flow moves on to the storage permission step; otherwise the request is
		// dropped.
		switch (requestCode)
		{
		case WRITE_SETTINGS_REQUEST:
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		// Play hands the service this playlist and starts its current index, or 0 without a
		// playlist. Pause and stop go straight to the service. Previous and next go through the
		// service when it holds this playlist; otherwise they only move this playlist's index and
		// redraw the rows.
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev476632.app488330.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev476632.app488330.extra.PLAYER_TYPE", 2);
				startService(intent);

				analyticsEventName();
                getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null)
		            {
		                adapter.notifyDataSetChanged();
		            }
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.Advance.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null)
		            {
		                adapter.notifyDataSetChanged();
		            }
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode;
			String toastMsg;
			// Switches between SEQUENTIAL and SHUFFLE based on the current mode; any mode other
			// than SEQUENTIAL becomes SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastMsg = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastMsg = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, toastMsg);
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap moves on from the current mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the track position; an id of -1 carries no track and goes to the
		// superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(item);

		int group = item.getGroupId();

		switch (group)
		{
		// The three sound groups act only when their enabled flag is set. Write settings is
		// checked first; without it, that screen is requested, and the storage step follows when
		// the user returns.
		case MENU_GROUP_RINGTONE:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					applyWithStoragePermission(RINGTONE_REQUEST, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(RINGTONE_REQUEST, trackIndex);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					applyWithStoragePermission(NOTIFICATION_REQUEST, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(NOTIFICATION_REQUEST, trackIndex);
				}
			}
			break;
		case MENU_GROUP_ALARM_SOUND:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					applyWithStoragePermission(ALARM_REQUEST, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(ALARM_REQUEST, trackIndex);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareEnabled)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null)
					{
						// buildTrackTitle wraps its text in listening_to; an empty result falls
						// back to the app title.
						String shareMsg = buildTrackTitle(selectedItem);
						if (shareMsg.length() == 0)
						{
							shareMsg = getString(R.string.listening_to, AppResolver.getAppTitle(this, appTitleResId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// Showing the progress dialog is what starts the lookup, in onPrepareDialog.
					pendingInfoItem = audioItem;
					showDialog(GETTING_INFO_DIALOG_ID);
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD_PLAY:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				// Download and play needs a downloadable item that is not a live stream; the play
				// pending intent for this track goes to the cache service with autoplay on.
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					int rc = RequestCodeGenerator.next();

					PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, rc);

					if (pendingIntent != null)
					{
						if (audioCacheService != null)
						{
							// When bound, the service is called directly; when not, the same
							// request goes out as a DOWNLOAD intent with the autoplay extras.
							audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev476632.app488330.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev476632.app488330.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev476632.app488330.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						analyticsEventName();
		                getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
                }
			}
			break;
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);

				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						// A plain download without autoplay, sent by the same two routes.
						audioCacheService.startDownload(selectedItem.uri, false);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev476632.app488330.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev476632.app488330.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case MENU_GROUP_STREAM:
		case MENU_GROUP_PLAY:
            // Stream and Play share playTrack.
            playTrack(trackIndex);

            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
		case MENU_GROUP_PAUSE:
			// Pause and stop act only on the row that is the service's current track of this
			// playlist.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
			{
				audioService.playerType = 2;
				audioService.setUseCache(true);
				Intent intent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent2);
			}
			break;
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
			{
				audioService.playerType = 2;
				audioService.setUseCache(true);
				Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent2);
			}
			break;
		case MENU_GROUP_REWIND:
			if (audioService != null && playlist != null)
			{
				// For the current track the player seeks to 0. For any track the stored resume
				// position is set to 0, so a later playTrack seeks to 0. The rows redraw only when
				// something was reset.
				boolean reset = false;
				boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
				if (isCurrent)
				{
					audioService.playerType = 2;
					audioService.setUseCache(true);

					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setValue(playlist.getUri(trackIndex), 0);
					}
					reset = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setValue(playlist.getUri(trackIndex), 0);
					reset = true;
				}

				if (reset)
				{
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null)
		            {
		                adapter.notifyDataSetChanged();
		            }
				}
			}
			break;
		case MENU_GROUP_DELETE:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					// Deletes the cached copy directly or through a DELETE intent; the cache
					// receiver then shows a toast on the DELETED broadcast for an item of this
					// playlist.
					if (audioCacheService != null)
					{
						audioCacheService.delete(selectedItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev476632.app488330.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev476632.app488330.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Each handled group reports true, even when its checks did nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // onStart needs the local broadcast manager to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Podcast13429_activity_title);

    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolved once; -1 marks it as not yet looked up.
		if (appTitleResId == -1)
		{
			appTitleResId = AppResolver.getAppTitleResId(this);
		}

        boolean showingDialog = false;

    	// Restores the info dialog state and the refresh flags after recreation. showingDialog
    	// records that a dialog was up, which later forces a fresh playlist load with max age 0.
    	if (savedInstanceState != null)
    	{
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            showingDialog = showingTrackInfo || pendingInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// -1 means the launch named no track.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

        pendingAutoPlay = false;
		// When the manager is idle, an expandable playlist is loaded from the file, and any other
		// playlist is built here from four parallel string arrays. When the manager is busy, only
		// the flags are set, plus the spinner if it is expanding; the playlist then arrives by
		// broadcast.
		if (!Podcast13429_PlaylistManager.isActive(this))
		{
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 86400000 ms is one day (24 × 60 × 60 × 1000); a restored dialog asks for max age
				// 0 instead.
				loadPlaylist(!showingDialog ? 86400000L : 0L);
			}
			else
			{
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.key = "Podcast13429/podcast_playlist_0";
				playlistBuilder.status = Playlist.Builder.Status.PENDING;
				Resources res = getResources();
				String[] trackFiles = res.getStringArray(R.array.Podcast13429_track_files);
				String[] trackTitles = res.getStringArray(R.array.Podcast13429_track_titles);
				String[] trackDescriptions = res.getStringArray(R.array.Podcast13429_track_descriptions);
				String[] trackTypes = res.getStringArray(R.array.Podcast13429_track_types);

				playlistBuilder.items = null;
				playlistBuilder.status = Playlist.Builder.Status.PENDING;
				boolean cancelled = false;
				// The four arrays must all exist and share one length, with index i describing the
				// same track in each. If not, items stay null but the playlist is still built and
				// marked COMPLETE; for example, 10 files and 9 titles give no items.
				if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length && trackFiles.length == trackTypes.length)
				{
					playlistBuilder.items = new ArrayList<>(trackFiles.length);

					int trackCount = trackFiles.length;
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						if (playlistBuilder.status == Playlist.Builder.Status.CANCELLED)
						{
							cancelled = true;
							break;
						}

						String trackFile = trackFiles[trackIndex];
						// valueOf throws if a type string is not an AudioItem.Type name.
						AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[trackIndex]);

						AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
						audioItemBuilder.uri = trackFile;
						audioItemBuilder.title = trackTitles[trackIndex];
						audioItemBuilder.description = trackDescriptions[trackIndex];
						audioItemBuilder.type = trackType;

						AudioItem item = audioItemBuilder.build();

						playlistBuilder.items.add(item);
					}
				}

				if (!cancelled)
				{
					// The timestamp and COMPLETE are set only when the loop was not cancelled.
					playlistBuilder.timestamp = System.currentTimeMillis();
					playlistBuilder.status = Playlist.Builder.Status.COMPLETE;
				}

				playlistBuilder.source = Playlist.Source.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.id = "com.mivorio.dev476632.app488330.Podcast13429_Episode";

				playlist = playlistBuilder.build();
				// No service is bound yet in onCreate, so refreshAdapter only shows the rows, and
				// auto-play waits for onServiceConnected.
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the expandability is read now; after recreation the saved flags
			// stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast13429_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// The rotation at creation is kept in lastRotation.
			lastRotation = display.getRotation();
		}
	}

	/**
	 * INFO builds an AlertDialog around an inflated view kept in infoDialogView, and its OK button
	 * and cancel clear showingTrackInfo. GETTING_INFO is an indeterminate progress dialog;
	 * cancelling it cancels the running task and removes the dialog, so it is built from scratch
	 * next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
    	switch (id)
    	{
    	case INFO_DIALOG_ID:
            LayoutInflater inflater = LayoutInflater.from(this);
            infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.track_info_dialog_title);
            dialogBuilder = dialogBuilder.setView(infoDialogView);
            dialogBuilder = dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showingTrackInfo = false;
            }
            });
            dialogBuilder = dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                showingTrackInfo = false;
            }
            });
            dialog = dialogBuilder.create();
    		break;
    	case GETTING_INFO_DIALOG_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // With no task running, cancelling only closes the dialog.
                if (infoTask != null)
                {
                    infoTask.cancel(true);
                    infoTask = null;
                    pendingInfoItem = null;
                    removeDialog(GETTING_INFO_DIALOG_ID);
                }
            }
            });
	    	break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    	break;
    	}
    	return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// With shareMenuEnabled, Share is pinned as an always-visible action with its icon;
		// otherwise it is removed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction holds; a spinner requested earlier
		// starts now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels any lookup and drops the item and service references; unbinding is done in
		// onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
        pendingInfoItem = null;

        audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that build an intent are started after the switch and count as handled; a false
		// flag passes the item on to the superclass.
		boolean usedOptionItemSelection = true;

		Intent intent = null;

		switch (item.getItemId())
		{
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.goto_current_track:
			boolean gotoCurrent = false;
			// Uses the same test as onPrepareOptionsMenu: the service must hold this playlist and
			// the playlist must have a current index; otherwise a toast says there is no current
			// track.
			if (playlist != null && audioService != null)
			{
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				if (isPlayingPlaylist && index != -1)
				{
					gotoCurrent = true;

		            intent = new Intent(this, Podcast13429_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);

                    Podcast13429_PlaylistManager.CopyPlaylist(playlist);
				}
			}

			if (!gotoCurrent)
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.repeat_mode_all:
			// The repeat entries need a playlist; without one the superclass gets the item.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				usedOptionItemSelection = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				usedOptionItemSelection = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				usedOptionItemSelection = false;
			}
			break;
		case R.id.shuffle_mode_on:
		{
			// Without a playlist, the item is passed on to the superclass.
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			usedOptionItemSelection = setShuffleMode(shuffleMode, null);
			break;
		}
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			usedOptionItemSelection = setShuffleMode(shuffleMode, null);
			break;
		}
        case R.id.refresh:
            // The scroll position and player state are saved before the rebuild replaces the list.
            savePlaybackState();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
		case R.id.share:
			String shareMsg = "";

			// Prefers what the service is playing: its now-playing title, unless that is the
			// no_track text, then the current uri. For example, title Ep 2 gives listening_to(Ep
			// 2) followed by a space and the uri. Without that, the playlist's current item goes
			// through buildTrackTitle, and an empty result falls back to the app title.
			if (audioService != null && audioService.hasNowPlaying())
			{
				String title = audioService.getNowPlayingTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					shareMsg = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (shareMsg.length() > 0) {
						shareMsg += " ";
					}
					shareMsg += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem selectedItem = playlist.getCurrentItem();
				shareMsg = buildTrackTitle(selectedItem);
			}

			if (shareMsg.length() == 0)
			{
				shareMsg = getString(R.string.listening_to, AppResolver.getAppTitle(this, appTitleResId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);

			startActivity(shareIntent);
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent2);
			}
			break;
		default:
			usedOptionItemSelection = false;
			break;
		}

		if (intent != null)
		{
			startActivity(intent);
			usedOptionItemSelection = true;
		}

		return usedOptionItemSelection || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
        // Saves the scroll position and player state each time the screen leaves the foreground.
        super.onPause();

        savePlaybackState();

		configRetained = false;
	}

	/**
	 * Runs on every showDialog. For INFO it fills five sections; a section with empty text has its
	 * heading, line and text set to GONE, so the dialog shows only what the lookup found. For
	 * GETTING_INFO it starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
    	super.onPrepareDialog(id, dialog);

    	switch (id)
    	{
        case INFO_DIALOG_ID:
            if (showingTrackInfo && infoDialogView != null)
            {
                TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = infoDialogView.findViewById(R.id.artist_heading);
                View artistLineView = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = infoDialogView.findViewById(R.id.album_heading);
                View albumLineView = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = infoDialogView.findViewById(R.id.year_heading);
                View yearLineView = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLineView = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
	                    // The scroll is posted so it runs after the view has laid out the new
	                    // text, when the saved offset can apply.
	                    final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
					    if (scrollView != null)
					    {
						    scrollView.post(new Runnable()
								{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
								});
					    }
                    }
                }
                else {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case GETTING_INFO_DIALOG_ID:
            if (pendingInfoItem != null)
            {
                // Live streams are looked up by uri with MetadataTask, unless the uri equals the
                // last reported text; in that case the dialog opens at once with empty stats.
                // Other items use AssetInfoTask for assets and a third task, given the uri, for
                // the rest; those listeners toast assets_cannot_stream for any new reported text.
                final AudioItem pendingItem = pendingInfoItem;

				if (pendingItem.type.isLiveStream())
				{
					if (isNewBadHtml(pendingItem.uri))
					{
						pendingInfoItem = pendingItem;

						final MetadataFactory.MetadataListener listener = new MetadataFactory.MetadataListener()
						{
							@Override
							public void onMetadataReady(TrackStats trackStats)
							{
								showTrackInfo(pendingItem, trackStats);
							}

							@Override
							public void onBadHtmlFound(String html)
							{
								if (isNewBadHtml(html))
								{
									lastBadHtml = html;
									Toast.makeText(Podcast13429.this, R.string.metadata_bad_html, Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onConnecting(String html)
							{
								if (isNewBadHtml(html))
								{
									lastBadHtml = html;
									Toast.makeText(Podcast13429.this, R.string.connecting_to_server, Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onOldMetadataDetected()
							{
							}
						};

						MetadataTask metadataTask = new MetadataTask(listener);
						infoTask = metadataTask;
						metadataTask.execute(new String[] { pendingItem.uri });
					}
					else
					{
						showTrackInfo(pendingItem, TrackStats.empty());
					}
				}
				else
				{
					pendingInfoItem = pendingItem;

					final MetadataFactory.MetadataListener listener = new MetadataFactory.MetadataListener()
							{
							@Override
							public void onMetadataReady(TrackStats trackStats)
							{
								showTrackInfo(pendingItem, trackStats);
							}

							@Override
							public void onBadHtmlFound(String html)
							{
								if (isNewBadHtml(html))
								{
									lastBadHtml = html;
									Toast.makeText(Podcast13429.this, R.string.assets_cannot_stream, Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onConnecting(String html)
							{
								if (isNewBadHtml(html))
								{
									lastBadHtml = html;
									Toast.makeText(Podcast13429.this, R.string.assets_cannot_stream, Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onOldMetadataDetected()
							{
							}
						};

					if (pendingItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;

						try
						{
							String filename = pendingItem.uri;
							String folder = playlist.audioFolder;
							// The asset path joins the playlist folder and the uri: folder audio
							// and uri e1.mp3 give audio/e1.mp3, and an empty or null folder leaves
							// the uri as it is.
							String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException ex)
						{
							// When the asset cannot be opened, the lookup state is cleared and the
							// dialog is removed with a toast, posted to the handler.
							ex.printStackTrace();

                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
								handler.post(new Runnable()
								{
								@Override
								public void run()
								{
		                            removeDialog(id);
		                            Toast.makeText(Podcast13429.this, R.string.unable_to_get_info_on_asset, Toast.LENGTH_LONG).show();
								}
								});
		                    }
						}
					}
					else
					{
						ShoutcastTask shoutcastTask = new ShoutcastTask(listener);
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { pendingItem.uri });
					}
				}
            }
            else
            {
                // Without a pending item there is nothing to look up, so the dialog is removed
                // with a toast.
                if (handler != null)
                {
					handler.post(new Runnable()
					{
					@Override
					public void run()
					{
                        removeDialog(id);
						Toast.makeText(Podcast13429.this, R.string.bad_metadata_reader_task, Toast.LENGTH_LONG).show();
					}
					});
                }
            }
	        break;
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// goto_current_track is visible only when the service holds this playlist and the playlist
		// has a current index.
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null)
		{
			boolean gotoCurrent = false;
			if (playlist != null && audioService != null)
			{
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				if (isPlayingPlaylist && index != -1)
				{
					gotoCurrent = true;
				}
			}
			gotoCurrentItem.setVisible(gotoCurrent);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // On a grant, the ringtone is applied for the parked track; on refusal nothing happens.
        // The pending fields are cleared afterwards in every case, including codes handed to the
        // superclass.
        switch (requestCode)
        {
        case RINGTONE_REQUEST:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        	{
        		applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        	}
        	break;
        case NOTIFICATION_REQUEST:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        	{
        		applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        	}
        	break;
        case ALARM_REQUEST:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        	{
        		applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        	}
        	break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart()
	{
        super.onRestart();

        // Only an expandable playlist reacts here: after an expansion it expands again, after a
        // save it reloads with a one-day max age, and any other status changes nothing.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast13429_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        // Marks a restart caused by a configuration change; onPause clears the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the lookup item, the last reported text, the dialog and refresh flags, the status
		// text and all track info fields, under the same keys onCreate reads back. The
		// description's scroll offset is read from the live dialog only while it is showing.
		super.onSaveInstanceState(outState);
    	if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    	if (showingTrackInfo && infoDialogView != null) {
            final View scrollView = infoDialogView.findViewById(R.id.scrollview);

    		if (scrollView != null)
    		{
				trackInfoScrollY = scrollView.getScrollY();
	            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {

        super.onStart();

        // The play mode is read again on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds to the audio service with the START action unless a bind is already under way.
        if (!audioBound && !audioBindStarted)
        {
	        audioBindStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev476632.app488330.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev476632.app488330.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, so it keeps running after onStop unbinds
        // it. When it is already bound, its two cache files are reloaded instead.
        if (!cacheBound && !cacheStarted)
        {
        	cacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev476632.app488330.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.loadForMerge(AUDIO_CACHE_FILENAME);
            audioCacheService.switchTo(PLAYLIST_CACHE_FILENAME);
        }

        // Each receiver is registered once per start; onStop unregisters it and nulls the field,
        // which lets the next onStart register it again.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488330.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev476632.app488330.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app488330.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app488330.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app488330.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app488330.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app488330.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488330.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev476632.app488330.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app488330.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app488330.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app488330.broadcast.ERROR");

        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488330.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev476632.app488330.SetRingtoneService.ERROR");

        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
	}

	@Override
	public void onStop() {

        super.onStop();

        // An expandable playlist that the manager has not yet saved is saved on the way out.
        if (playlistExpandable && !Podcast13429_PlaylistManager.isSaved(this))
        {
            savePlaylist();
        }

        // Cancelling makes the running sync stop at its next item and skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or one whose service disconnected, is released too.
        if (audioBindStarted)
        {
	        unbindService(audioConnection);
	        audioBound = false;
	        audioBindStarted = false;
        }

        // The adapter stops reading from the cache service before the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheListener((CacheListener)null);
        }

        // Asks the cache service to save while the reference is still set, since it is nulled just
        // below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheStarted)
        {
	        unbindService(cacheConnection);
	        cacheBound = false;
	        cacheStarted = false;
	        audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped and the blink timer is stopped; the views are looked up again the next
        // time they are used.
        trackTitleView = null;
        seekBar = null;
        blinkTimer.stop();

        hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int amber, int green)
	{
        // The first swatch value becomes the toolbar color unless it is -1.
        if (amber != -1)
        {
        	toolbarColor = amber;
        }
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Layout for this screen, supplied through the superclass's setContentView hook.
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if (!"com.mivorio.dev476632.app488330.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev476632.app488330.SetRingtoneService.ERROR".equals(action);
            }
		}
	}

	/**
	 * Applies playlists coming from the manager. LOADED and EXPANDED both install the new playlist
	 * with the saved repeat mode and the old shuffle mode, sync it into the service and redraw;
	 * LOADED also saves it. NOT_LOADED starts an expansion, and an ERROR with status
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            boolean updateService;
            if ("com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service takes the new list when it
                // has none or holds the previous version of ours.
                updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		// Read while the old playlist is still in place, so its shuffle mode carries over
        		// to the new one.
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast13429_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Every load keeps the user's repeat mode and takes shuffle from getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

        			refreshAdapter();
        			savePlaylist();

                    if (updateService)
                    {
                    	audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
                    }
    				supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast13429_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
        			refreshAdapter();

                    if (updateService)
                    {
                    	audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshSpinner();
            }
            else if (!"com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev476632.app488330.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws for a status text that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
		}
	}

	/**
	 * Handles cache service broadcasts: a status change redraws the rows, a load of either cache
	 * file resyncs and redraws, a deletion of one of our items shows a toast, and an error with a
	 * message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app488330.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev476632.app488330.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev476632.app488330.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                	playlist.indexOf(fromUri);
                }
            }
            else if ("com.mivorio.dev476632.app488330.AudioCache.broadcast.DELETED".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1)
                {
            		Toast.makeText(Podcast13429.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev476632.app488330.AudioCache.broadcast.LOADED".equals(action))
            {
            	String filename = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.FILENAME");
                if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(PLAYLIST_CACHE_FILENAME))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (!"com.mivorio.dev476632.app488330.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev476632.app488330.AudioCache.broadcast.ERROR".equals(action))
            {
            	String errorMsg = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.ERROR_MESSAGE");
            	if (errorMsg != null && errorMsg.length() > 0)
            	{
            		Toast.makeText(Podcast13429.this, errorMsg, Toast.LENGTH_LONG).show();
            	}
            }
		}
	}

	/**
	 * Follows player broadcasts for this playlist only: a state change updates the seek bar and
	 * blink timer and resyncs the rows, a position change moves the bar and the label, and an
	 * error with a message becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev476632.app488330.broadcast.STATE_CHANGED".equals(action))
            {
				String stateName = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.STATE");
				intent.getIntExtra("com.mivorio.dev476632.app488330.extra.PLAYER_TYPE", 0);
				showPlayerState(AudioService.PlayerState.valueOf(stateName));
				// The rows' labels follow the player.
				startCacheSync();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev476632.app488330.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
					int position = intent.getIntExtra("com.mivorio.dev476632.app488330.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(position);
            		setTimeCurrentText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev476632.app488330.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if (!"com.mivorio.dev476632.app488330.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev476632.app488330.broadcast.ERROR".equals(action))
            {
				String errorMsg = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.ERROR_MESSAGE");
				if (errorMsg != null)
				{
					setStatusText(errorMsg);
				}
            }
		}
	}

	// Brings the cache states of the playlist's items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		/**
		 * Runs on a worker thread. The two services are read once at the start, so a sync still
		 * running when onStop or onDestroy clears them finishes with the ones it began with.
		 * isCancelled is checked for each item, so the cancel in onStop ends the loop early.
		 * Returns whether any cache state changed.
		 */
		@Override
		protected Object doInBackground(Object[] args)
		{
			boolean changed = false;
			final AudioCacheService audioCacheService = Podcast13429.this.audioCacheService;
			final AudioService audioService = Podcast13429.this.audioService;

			if (playlist != null && audioCacheService != null)
			{
				String extStorageState = Environment.getExternalStorageState();
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);

		        boolean networkOk = NetworkUtils.isNetworkConnected(Podcast13429.this);
				if (audioService != null)
				{
					boolean statusChanged = false;

					boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service plays another playlist, the empty item is compared instead,
					// so no row counts as current.
					AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int audioItemCount = playlist.size();
					for (int itemIndex = 0; itemIndex < audioItemCount && !isCancelled(); itemIndex++)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							String key = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (audioCacheService.isTracked(key))
							{
								CacheItem cacheItem = audioCacheService.getItem(key);
								// A downloaded flag is dropped when storage is unavailable or the
								// file is gone. A DOWNLOADED state without the flag gets the flag
								// if the file exists, and falls back to NONE otherwise.
								if (cacheItem.downloaded)
								{
									if (!(storageAvailable && isCachedFilePresent(cacheItem.cacheFilename)))
									{
										audioCacheService.setFlag(key, false);
										statusChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && isCachedFilePresent(cacheItem.cacheFilename))
									{
										audioCacheService.setFlag(key, true);
									}
									else
									{
										audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
									statusChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items restart their download once the network is up, if
								// they are downloadable and not live.
								if (networkOk && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										audioCacheService.startDownload(audioItem.uri, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
										(!isPlayingPlaylist || !isCurrent))
								{
									audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
									statusChanged = true;
								}
								// The current item of a stopped player is no longer playing or paused.
								else if (isPlayingPlaylist && isCurrent && audioService.isStopped() && cacheState.isPlayerState())
								{
									audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
									statusChanged = true;
								}
							}

							// The current row follows the live player: STREAMING or PLAYING while
							// playing, PAUSED while paused. These count as changes on every run,
							// so the rows redraw on each sync during playback.
							if (isPlayingPlaylist && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
									}
									statusChanged = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
									statusChanged = true;
								}
							}
						}
					}

					changed = statusChanged;
				}
				else
				{
					// Without a service only the file checks run; items with nothing to correct
					// are skipped with continue, so they count as no change.
					boolean statusChanged = false;

					int audioItemCount = playlist.size();
					for (int itemIndex = 0; itemIndex < audioItemCount && !isCancelled(); itemIndex++)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							String key = audioItem.uri;
							if (audioCacheService.isTracked(key))
							{
								CacheItem cacheItem = audioCacheService.getItem(key);
								if (cacheItem.downloaded)
								{
									if (storageAvailable && isCachedFilePresent(cacheItem.cacheFilename))
									{
										continue;
									}
									audioCacheService.setFlag(key, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (storageAvailable && isCachedFilePresent(cacheItem.cacheFilename))
									{
										audioCacheService.setFlag(key, true);
									}
									else
									{
										audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
								}
								statusChanged = true;
							}
						}
					}
					changed = statusChanged;
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled()
		{
        }

		@Override
		protected void onPostExecute(Object arg)
		{
			Boolean changed = (Boolean)arg;
			// Redraws only after a sync that changed something and was not cancelled.
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
