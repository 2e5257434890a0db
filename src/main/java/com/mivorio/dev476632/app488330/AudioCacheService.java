/*
 * Keeps a map of cached audio items for one cache file at a time, and runs the loader, saver,
 * downloader and updater services that fill and persist it. It sends them intents and hears back
 * through local broadcasts. A static registry, shared by every instance, holds maps by cache file
 * name so that lookups, merges and saves can reach a map by name. Four receivers registered in
 * onCreate turn those services' results into state changes on the current map and into this
 * service's own broadcasts. Each download started here takes a foreground slot, and each end of a
 * pending download gives one back. When the last slot is returned, the map is saved if it changed
 * and the notification is removed.
 */
package com.mivorio.dev476632.app488330;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheListener by passing each query to the current map. Once onDestroy has cleared
 * that map, it returns neutral defaults instead.
 */
public class AudioCacheService extends Service implements CacheListener {
    public static final String ACTION_DELETE_FILE = "com.mivorio.dev476632.app488330.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev476632.app488330.AudioCache.action.DOWNLOAD";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev476632.app488330.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev476632.app488330.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev476632.app488330.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.mivorio.dev476632.app488330.AudioCache.action.START";
    public static final String BROADCAST_ALREADY_IN_CACHE_MESSAGE = "com.mivorio.dev476632.app488330.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED_MESSAGE = "com.mivorio.dev476632.app488330.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED_MESSAGE = "com.mivorio.dev476632.app488330.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED_MESSAGE = "com.mivorio.dev476632.app488330.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING_MESSAGE = "com.mivorio.dev476632.app488330.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR_MESSAGE = "com.mivorio.dev476632.app488330.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED_MESSAGE = "com.mivorio.dev476632.app488330.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED_MESSAGE = "com.mivorio.dev476632.app488330.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE_MESSAGE = "com.mivorio.dev476632.app488330.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev476632.app488330.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev476632.app488330.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev476632.app488330.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app488330.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app488330.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev476632.app488330.extra.FROM_URI";
    public static final String EXTRA_KEY = "com.mivorio.dev476632.app488330.extra.KEY";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev476632.app488330.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev476632.app488330.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev476632.app488330.extra.OVERWRITE";
    public static final String EXTRA_PATH = "com.mivorio.dev476632.app488330.extra.PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev476632.app488330.extra.PROGRESS_BYTES";
    public static final String EXTRA_STATUS = "com.mivorio.dev476632.app488330.extra.STATUS";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev476632.app488330.extra.TIMESTAMP";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev476632.app488330.extra.TOTAL_BYTES";
    /**
     * Prefix of a preference key that ends in a cache file name. It records that a merge source is
     * gone, so loadForMerge stops asking the loader for it.
     */
    private static final String KEY_NOT_FOUND = "notfound_";
    private static final String PREFERENCES_NAME = "AudioCacheService";
    public static final String SERVICE_CHANNEL_ID = "audio_cache";
    private AudioCacheLoaderReceiver loaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * URIs whose download holds a foreground slot here. It is null rather than empty, because
     * removePending drops the set when the last URI leaves, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    /**
     * Cache file a saver is running for, or empty. startSaver refuses a second save of the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename = "";
    /**
     * Cache file the loader is reading as a normal load, or empty. Merge loads never set it, and
     * cancel and error results are honoured only for this name.
     */
    private String loadingFilename = "";
    /**
     * Name under which the current map is loaded and saved. It is empty until the first switchTo
     * or setCurrent.
     */
    private String currentFilename = "";
    /**
     * File to load once the running save ends, whether it was saved, cancelled or failed. loadFile
     * clears it when that load starts.
     */
    private String pendingFilename = "";
    /**
     * Time of the last map change, stamped by status changes and by loads. hasChanges compares it
     * against lastSave.
     */
    private long lastChange = 0;
    private long lastSave = 0;
    /**
     * Time the running save began. It becomes lastSave only when that save reports SAVED.
     */
    private long saveStarted = 0;
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Number of foreground slots taken by startDownload and not yet given back through
     * releaseForeground. It never drops below zero.
     */
    private int foregroundCount = 0;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Registry of maps by cache file name, created lazily as a ConcurrentHashMap. Being static, it
     * outlives any one service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Handles loader results. A load flagged MERGE_AND_DELETE folds an old cache file into the
     * current map. A plain load of the current file installs the map that was read.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app488330.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A LOADED result without a file name cannot be matched to any map, so it is
                // dropped.
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Only a merge that found a registered map counts as a change and is
                    // announced. See mergeAndDelete for when that happens.
                    if (AudioCacheService.this.mergeAndDelete(filename)) {
                        AudioCacheService.this.lastChange = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                    // loadingFilename still equals filename here, so if setCurrent finds no
                    // registered map and calls loadFile again, that call returns at once. This is
                    // why loadingFilename is cleared only afterwards.
                    AudioCacheService.this.setCurrent(filename, true);
                    if (filename.equals(AudioCacheService.this.pendingFilename)) {
                        AudioCacheService.this.pendingFilename = "";
                    }
                    AudioCacheService.this.lastChange = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.dev476632.app488330.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.dev476632.app488330.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is recorded in preferences, so loadForMerge will not
                // request it again. No error is broadcast, because a merge runs in the background.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.dev476632.app488330.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are silent. Only a failed plain load of the file being
                // loaded reaches listeners, as a generic error.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the file named in savingFilename. Every outcome clears that name
     * so later saves can start, then begins any load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app488330.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a save this service is not tracking, such as one started before a
                // restart, are ignored.
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                // Stamped with the time the save started, so a change made while it ran still
                // counts for hasChanges.
                AudioCacheService.this.lastSave = AudioCacheService.this.saveStarted;
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_SAVED_MESSAGE);
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                // savingFilename is cleared before the waiting load starts. A save started during
                // that load, for example from releaseForeground, is then not refused as a
                // duplicate.
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingFilename == null || AudioCacheService.this.pendingFilename.length() <= 0) {
                    return;
                }
                // loadFile clears pendingFilename itself only when it matches, so the next line
                // clears it whatever the outcome, including when loadFile skipped a file already
                // loading.
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
            } else if ("com.mivorio.dev476632.app488330.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingFilename == null || AudioCacheService.this.pendingFilename.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
            } else if ("com.mivorio.dev476632.app488330.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingFilename == null || AudioCacheService.this.pendingFilename.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
            }
        }
    }

    /**
     * Turns downloader progress and results into map states, broadcasts and foreground releases. A
     * URI is handled when its download was started for the current cache file, or when the current
     * map tracks that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name that startDownload and cancelDownload put on the downloader
            // intents. It tells which map a finished download belongs to.
            String cacheFilename = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.AUDIO_CACHE_FILENAME");
            // downloads started for the current cache file are always handled here
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.mivorio.dev476632.app488330.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0
                        && (isCurrent || AudioCacheService.this.currentMap.isTracked(uri))) {
                    String path = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.TO_PATH");
                    AudioCacheService.this.currentMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI again is harmless because pendingDownloads is a set. It does
                    // not take a second foreground slot.
                    AudioCacheService.this.addPending(uri);
                    AudioCacheService.this.broadcastDownloading(uri, path);
                }
            } else if ("com.mivorio.dev476632.app488330.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isCurrent || AudioCacheService.this.currentMap.isTracked(uri)) {
                    String path = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.TO_PATH");
                    // The flag is set before the state changes, so a status listener that fires on
                    // DOWNLOADED already sees the item marked as having a file.
                    AudioCacheService.this.currentMap.setFlag(uri, true);
                    AudioCacheService.this.currentMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // The autoplay PendingIntent is fired at most once, here. A cancelled
                        // PendingIntent is skipped without an error broadcast.
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Read before removePending, which would make isPending false. A download
                    // started here for the current cache file still releases its slot even if it
                    // was never marked pending.
                    boolean wasPending = isCurrent || AudioCacheService.this.isPending(uri);
                    AudioCacheService.this.removePending(uri);
                    AudioCacheService.this.broadcastDownloaded(uri, path);
                    // Downloads not started or seen by this service took no slot, so they must not
                    // decrement foregroundCount.
                    if (wasPending) {
                        AudioCacheService.this.releaseForeground();
                    }
                }
                // A download for another cache file, or one with no file name at all, goes to the
                // updater with that name so the right map records it. startUpdater ignores the
                // request when the name, URI or path is empty. A tracked URI from another file is
                // therefore updated in the current map and also sent to the updater.
                if (!isCurrent) {
                    String path = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.TO_PATH");
                    AudioCacheService.this.startUpdater(cacheFilename, uri, path, intent);
                }
            } else if ("com.mivorio.dev476632.app488330.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !AudioCacheService.this.currentMap.isTracked(uri)) {
                    return;
                }
                long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                String path = intent.getStringExtra("com.mivorio.dev476632.app488330.extra.TO_PATH");
                // Only the last path segment is shown. For example, ".../cache/ep12.mp3" shows as
                // "ep12.mp3".
                String fileName = path != null ? AudioCacheService.fileNameOf(path) : "";
                // The shared builder is reused, so the content text set here stays until
                // startDownload resets it to empty. setProgress takes the total as the bar's
                // maximum and the received bytes as its value.
                Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false).build();
                // The same id as the foreground notification from showForeground, so progress
                // updates that notification in place instead of adding a second one.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.mivorio.dev476632.app488330.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !AudioCacheService.this.currentMap.isTracked(uri)) {
                    return;
                }
                AudioCacheService.this.currentMap.setState(uri, CacheItem.CacheState.CANCELLED);
                // A cancel gives back a slot only for a pending or current-file download. Its
                // state still changes even when no slot is released.
                if (isCurrent || AudioCacheService.this.isPending(uri)) {
                    AudioCacheService.this.removePending(uri);
                    AudioCacheService.this.releaseForeground();
                }
            } else if ("com.mivorio.dev476632.app488330.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !AudioCacheService.this.currentMap.isTracked(uri)) {
                    return;
                }
                AudioCacheService.this.currentMap.setState(uri, CacheItem.CacheState.ERROR);
                // A non-empty downloader message is forwarded with the URI. Otherwise a generic
                // error with an empty FILE is sent.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                } else {
                    AudioCacheService.this.broadcastError();
                }
                // A failure releases the slot exactly as a cancel does. Without this,
                // foregroundCount would stay above zero and the notification would never go away.
                if (isCurrent || AudioCacheService.this.isPending(uri)) {
                    AudioCacheService.this.removePending(uri);
                    AudioCacheService.this.releaseForeground();
                }
            }
        }
    }

    /**
     * Handles updater results for downloads that belonged to another cache file. The key is the
     * URI that startUpdater passed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app488330.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // A pending key gives back its slot after announcing DOWNLOADED. A key that is not
                // pending is only announced, since no slot was taken for it.
                if (AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.releaseForeground();
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(key, path);
            } else if ("com.mivorio.dev476632.app488330.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error results for keys that hold no slot need no action and send no
                // broadcast.
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isPending(key)) {
                    return;
                }
                AudioCacheService.this.removePending(key);
                AudioCacheService.this.releaseForeground();
            } else if ("com.mivorio.dev476632.app488330.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isPending(key)) {
                    return;
                }
                AudioCacheService.this.removePending(key);
                AudioCacheService.this.releaseForeground();
            }
        }
    }

    /**
     * True when something changed after the last completed save began. For example, a change at
     * 5000 during a save started at 4000 leaves lastSave at 4000, so 5000 > 4000 and another save
     * is still due.
     */
    private boolean hasChanges() {
        return this.lastChange > this.lastSave;
    }

    /**
     * Built once and shared by the foreground notification and the progress updates.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), SERVICE_CHANNEL_ID).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Each call takes one slot. startForeground with the same id replaces the notification already
     * shown rather than adding another.
     */
    private void showForeground(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance, saves right away if anything changed. Otherwise it starts the service
     * with SAVE_CACHE and ONLY_IF_CHANGED, and onStartCommand then falls back to the current file
     * name because no name is sent.
     */
    static void requestSave(Context context, AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
            return;
        }
        Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
    }

    /**
     * Does nothing unless the cache file name, key and path are all non-empty. The downloader's
     * extras are copied first, then the three values are set so they override any copied extras
     * with the same keys. It starts as a foreground service.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent source) {
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.mivorio.dev476632.app488330.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.mivorio.dev476632.app488330.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra(EXTRA_KEY, key);
            intent.putExtra(EXTRA_PATH, path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void removePending(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            // The emptied set is dropped so that pendingDownloads is either null or holds at least
            // one URI.
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Gives back one slot and does the cleanup only at zero. For example, two downloads bring the
     * count to 2; the first to finish leaves 1 and the notification stays, and the second brings
     * it to 0, saves and removes the notification.
     */
    private void releaseForeground() {
        this.foregroundCount--;
        if (this.foregroundCount <= 0) {
            // Clamped so that a release with no slot taken cannot leave the count negative and
            // throw off the next download's accounting.
            this.foregroundCount = 0;
            // The save is requested before stopForeground, while the service is still in the
            // foreground.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'. For
     * example, "a/b/c.mp3" gives "c.mp3", and a path with neither separator is returned whole.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf(47);
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf(92);
        }
        if (lastIndexOf >= 0) {
            path = path.substring(lastIndexOf + 1);
        }
        return path;
    }

    @Override
    public final int getValue(String uri) {
        AudioCacheMap audioCacheMap = this.currentMap;
        if (audioCacheMap != null) {
            return audioCacheMap.getValue(uri);
        }
        return -1;
    }

    public final void setValue(String uri, int value) {
        AudioCacheMap audioCacheMap = this.currentMap;
        if (audioCacheMap != null) {
            audioCacheMap.setValue(uri, value);
        }
    }

    public final void setValue(String uri, int value, CacheItem.CacheState cacheState) {
        AudioCacheMap audioCacheMap = this.currentMap;
        if (audioCacheMap != null) {
            audioCacheMap.setValue(uri, value, cacheState);
        }
    }

    public final void setState(String uri, CacheItem.CacheState cacheState) {
        AudioCacheMap audioCacheMap = this.currentMap;
        if (audioCacheMap != null) {
            audioCacheMap.setState(uri, cacheState);
        }
    }

    @Override
    public final CacheItem.CacheState getState(String uri) {
        AudioCacheMap audioCacheMap = this.currentMap;
        return audioCacheMap != null ? audioCacheMap.getState(uri) : CacheItem.CacheState.NONE;
    }

    public final String getCacheDirectory() {
        AudioCacheMap audioCacheMap = this.currentMap;
        return audioCacheMap != null ? audioCacheMap.getDirectory() : "";
    }

    public final void setFlag(String uri, boolean flag) {
        AudioCacheMap audioCacheMap = this.currentMap;
        if (audioCacheMap != null) {
            audioCacheMap.setFlag(uri, flag);
        }
    }

    public final boolean startDownload(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    /**
     * Returns true when a download is running or was started, or when the file is already cached.
     * It returns false for an empty URI, for no current map or for no network. A URI already
     * pending returns true without taking a second foreground slot.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (this.currentMap != null && uri != null && uri.length() > 0) {
            // A cached entry whose file is gone from disk falls through and is downloaded again
            // instead of being reported as cached.
            if (!overwrite && this.currentMap.isCached(uri)) {
                String path = this.currentMap.getFilePath(uri);
                if (new File(path).exists()) {
                    this.currentMap.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // Without a network the item's state is left unchanged and no slot is taken.
            if (!NetworkUtils.isNetworkConnected(this)) {
                return false;
            }
            this.currentMap.setState(uri, CacheItem.CacheState.QUEUED);
            new File(this.currentMap.getDirectory()).mkdirs();
            // A fresh file name is assigned before the target path is read, so getFilePath on the
            // next lines points at the new file.
            String fileName = this.currentMap.createFileName(uri);
            this.currentMap.setFileName(uri, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra("com.mivorio.dev476632.app488330.extra.TO_PATH", this.currentMap.getFilePath(uri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Lets FileDownloaderReceiver tell a download for the current cache file from one that
            // must go to the updater.
            intent.putExtra("com.mivorio.dev476632.app488330.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            // text/html is listed as unacceptable, so the downloader is told not to accept an HTML
            // response in place of audio.
            intent.putStringArrayListExtra("com.mivorio.dev476632.app488330.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            // Only a download that starts takes a foreground slot. Each slot is given back through
            // releaseForeground when a downloader or updater broadcast for a pending URI arrives.
            showForeground(getNotificationBuilder().setContentText("").build());
            startService(intent);
            addPending(uri);
            return true;
        }
        return false;
    }

    /**
     * Only a queued or running download is cancelled. The outcome arrives later as a downloader
     * CANCELLED broadcast, which gives back the foreground slot.
     */
    public final void cancelDownload(String uri) {
        if (this.currentMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = this.currentMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev476632.app488330.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev476632.app488330.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    final boolean isPending(String uri) {
        Set<String> set = this.pendingDownloads;
        return set != null && uri != null && set.contains(uri);
    }

    /**
     * The set is created on first use. Adding a URI already present changes nothing.
     */
    private void addPending(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Returns false when there is no current map, the URI is empty or the URI is not cached.
     * Otherwise returns true at once, and the outcome of the background
     * delete arrives as a DELETED or ERROR broadcast.
     */
    public final boolean delete(final String uri) {
        // The flag and state are changed only after the file is gone. The DELETED broadcast comes
        // from the background task's callback, not from this call.
        if (this.currentMap == null || uri == null || uri.length() <= 0 || !this.currentMap.isCached(uri)) {
            return false;
        }
        final String path = this.currentMap.getFilePath(uri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        if (deleted) {
                            AudioCacheService.this.currentMap.setFlag(uri, false);
                            AudioCacheService.this.currentMap.setState(uri, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(uri, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            } else {
                this.currentMap.setFlag(uri, false);
                this.currentMap.setState(uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getItem(String uri) {
        AudioCacheMap audioCacheMap = this.currentMap;
        return audioCacheMap != null ? audioCacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        AudioCacheMap audioCacheMap = this.currentMap;
        if (audioCacheMap != null) {
            return audioCacheMap.isTracked(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        AudioCacheMap audioCacheMap = this.currentMap;
        if (audioCacheMap != null) {
            return audioCacheMap.isCached(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        AudioCacheMap audioCacheMap = this.currentMap;
        return audioCacheMap != null ? audioCacheMap.getFilePath(uri) : "";
    }

    public final String getTempPath(String uri) {
        AudioCacheMap audioCacheMap = this.currentMap;
        return audioCacheMap != null ? audioCacheMap.getTempPath(uri) : "";
    }

    /**
     * Matches the capacity of 1024 passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Given to each map this service installs. It turns a map-side file deletion into a DELETED
     * broadcast, or into an error carrying the path on failure.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String uri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Attached to every map made current. Each status change stamps lastChange, so hasChanges
     * becomes true and the next releaseForeground or onDestroy saves the map.
     */
    private CacheListener.StatusListener statusChangeListener = new CacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastChange = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE_MESSAGE);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_STATUS, cacheState.name());
            intent.putExtra("com.mivorio.dev476632.app488330.extra.FILE", file);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(file, cacheState);
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteCallback above is already set when this
     * map is built. Moving this line above it would pass null.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(1024, this.deleteCallback);
    /**
     * When set, it receives each status change after the local broadcast has gone out.
     */
    private CacheListener.StatusListener statusListener = null;

    private static void markNotFound(Context context, String filename) {
        SharedPreferences sharedPreferences;
        // Mode 0 is Context.MODE_PRIVATE. A null or empty file name records nothing.
        if (filename == null || filename.length() <= 0 || (sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, 0)) == null) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit != null) {
            edit.putBoolean(KEY_NOT_FOUND + String.valueOf(filename), true);
            // apply writes in the background, but later reads in this process already see the
            // value.
            edit.apply();
        }
    }

    public static AudioCacheMap findCacheMap(String filename) {
        Map<String, AudioCacheMap> map;
        // Returns null for an empty name or when no map has been registered yet.
        if (filename == null || filename.length() <= 0 || (map = cacheMaps) == null) {
            return null;
        }
        return map.get(filename);
    }

    /**
     * @return the file of a downloaded episode in any registered map, null when none holds one
     */
    static String findCachedPath(String uri) {
        Map<String, AudioCacheMap> map = cacheMaps;
        if (map != null) {
            // The ConcurrentHashMap gives no iteration order, so when several maps hold the URI,
            // the file of any one of them may be returned. Entries whose file is gone are skipped.
            for (AudioCacheMap cacheMap : map.values()) {
                String path = cacheMap.isCached(uri) ? cacheMap.getFilePath(uri) : "";
                if (path.length() > 0 && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        Map<String, AudioCacheMap> map = cacheMaps;
        if (map == null) {
            return;
        }
        // Passing null removes the name from the registry instead of storing a null value.
        if (audioCacheMap != null) {
            map.put(filename, audioCacheMap);
        } else {
            map.remove(filename);
        }
    }

    /**
     * Makes the map for filename current. With no registered map, a new empty one is registered
     * and a load is requested. Otherwise the found map gets this service's callbacks, and when
     * merge is true it absorbs the items of the previous map first.
     */
    private void setCurrent(String filename, boolean merge) {
        AudioCacheMap foundMap = findCacheMap(filename);
        if (foundMap == null) {
            this.currentMap = new AudioCacheMap(1024, this.deleteCallback);
            this.currentMap.statusListener = this.statusChangeListener;
            putCacheMap(filename, this.currentMap);
            loadFile(filename);
        } else {
            foundMap.deleteCallback = this.deleteCallback;
            foundMap.statusListener = this.statusChangeListener;
            if (merge) {
                AudioCacheMap audioCacheMap = this.currentMap;
                if (audioCacheMap != null && foundMap != audioCacheMap) {
                    foundMap.merge(audioCacheMap);
                }
            }
            this.currentMap = foundMap;
        }
        this.currentFilename = filename;
    }

    /**
     * Returns true only when filename is not the current file and a registered map exists for it.
     * That map absorbs the current one, then becomes current under currentFilename. The old file
     * is deleted in the background, marked not found in preferences and dropped from the registry.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap foundMap = findCacheMap(filename);
            if (foundMap != null) {
                if (foundMap != null) {
                    foundMap.deleteCallback = this.deleteCallback;
                    foundMap.statusListener = this.statusChangeListener;
                    AudioCacheMap audioCacheMap = this.currentMap;
                    if (foundMap != audioCacheMap && audioCacheMap != null) {
                        foundMap.merge(audioCacheMap);
                    }
                    this.currentMap = foundMap;
                    putCacheMap(this.currentFilename, this.currentMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete result is ignored.
                File fileStreamPath = getFileStreamPath(filename);
                final String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                        }
                    }).execute(absolutePath);
                }
                markNotFound(this, filename);
                removeCacheMap(filename);
                return true;
            }
            return false;
        }
        return false;
    }

    private static void removeCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * A file already being loaded is not requested twice. Only one name is tracked, so a new load
     * replaces it, and cancel and error results for the earlier file are then ignored.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.loadingFilename = filename;
        startService(intent);
        if (filename.equals(this.pendingFilename)) {
            this.pendingFilename = "";
        }
    }

    /**
     * Asks the loader to read an old cache file so its items can be merged into the current map.
     * Files marked not found and the current file are skipped, and loadingFilename is left alone.
     */
    public final void loadForMerge(String filename) {
        SharedPreferences sharedPreferences;
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0 && (sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 0)) != null) {
                notFound = sharedPreferences.getBoolean(KEY_NOT_FOUND + String.valueOf(filename), false);
            }
            if (notFound || filename.equals(this.currentFilename)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Switching to the current file does nothing. On the first switch, with no current name, the
     * map built so far is merged into the target's map. Later switches register and save the old
     * map under its name, then install the target without merging.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (this.currentMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                String previousFilename = this.currentFilename;
                if (previousFilename == null || previousFilename.length() <= 0) {
                    setCurrent(filename, true);
                    return;
                }
                putCacheMap(this.currentFilename, this.currentMap);
                saveFile(this.currentFilename);
            }
            // Reached directly when onDestroy has cleared currentMap. In that case nothing is
            // saved and the target is installed.
            setCurrent(filename, false);
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, this.currentMap);
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            System.currentTimeMillis();
            startSaver(this.currentFilename, this.currentMap);
        }
    }

    /**
     * Registers the map under filename before the saver starts, so the map can be found by that
     * name. A save of the file already being saved is refused until its result arrives.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename == null || filename.length() <= 0 || audioCacheMap == null || filename.equals(this.savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, audioCacheMap);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.savingFilename = filename;
        // Stamped here but copied to lastSave only on SAVED, so a cancelled or failed save leaves
        // hasChanges true.
        this.saveStarted = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED_MESSAGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE_MESSAGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra("com.mivorio.dev476632.app488330.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING_MESSAGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra("com.mivorio.dev476632.app488330.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED_MESSAGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra("com.mivorio.dev476632.app488330.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED_MESSAGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED_MESSAGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra("com.mivorio.dev476632.app488330.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_MESSAGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev476632.app488330.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when the failing URI or path is known. The message goes in ERROR_MESSAGE next to the
     * URI or path.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_MESSAGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.mivorio.dev476632.app488330.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 2 is IMPORTANCE_LOW and lockscreen visibility -1 is VISIBILITY_SECRET, so
            // download progress is quiet and hidden on the lock screen. Channels exist only from
            // API 26.
            NotificationChannel notificationChannel = new NotificationChannel(SERVICE_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), 2);
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the EMPTY instance with a fresh map before the status listener
        // is attached.
        if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(1024, this.deleteCallback);
        }
        this.currentMap.statusListener = this.statusChangeListener;
        // Each receiver is registered only when absent, so a second onCreate does not register the
        // same receiver twice.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev476632.app488330.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev476632.app488330.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev476632.app488330.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev476632.app488330.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev476632.app488330.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev476632.app488330.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev476632.app488330.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev476632.app488330.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Cleared at registration so that a stale name cannot block startSaver or hide
                // saver results.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev476632.app488330.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev476632.app488330.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev476632.app488330.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev476632.app488330.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver != null) {
            return;
        }
        IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev476632.app488330.AudioCacheUpdater.broadcast.SAVED");
        updaterFilter.addAction("com.mivorio.dev476632.app488330.AudioCacheUpdater.broadcast.CANCELLED");
        updaterFilter.addAction("com.mivorio.dev476632.app488330.AudioCacheUpdater.broadcast.ERROR");
        updaterFilter.addCategory("android.intent.category.DEFAULT");
        this.updaterReceiver = new AudioCacheUpdaterReceiver();
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns 2, which is START_NOT_STICKY: the system does not restart the service with a null
     * intent. START does nothing but keep the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return 2;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // hasChanges is true.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            loadFile(filename);
        } else if (!action.equals(ACTION_SET_ITEM)) {
            if (action.equals(ACTION_DOWNLOAD)) {
                startDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else if (action.equals(ACTION_DELETE_FILE)) {
                delete(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }
        return 2;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no late broadcast runs against a service being
        // torn down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFilename here lets the saveIfChanged below start even while an
            // earlier save is still running.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Saves before the map's callbacks are detached and currentMap is cleared, while the map
        // is still reachable.
        saveIfChanged();
        AudioCacheMap audioCacheMap = this.currentMap;
        if (audioCacheMap != null) {
            // The map may stay in the static registry, so its callbacks are detached to stop them
            // from reaching this destroyed service.
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteCallback = null;
        }
        this.currentMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new AudioBinder that wraps this service.
        return new AudioBinder<>(this);
    }
}
