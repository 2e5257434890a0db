package com.mivorio.dev476632.app488330;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, and the shuffle and repeat modes that
 * decide which item comes next. key and id tell playlists apart.
 */
public class Playlist {
    public enum Source {MANUAL, FEED}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** Why the next item is asked for: a person's request or the end of the current item. */
    public enum Advance {MANUAL, AUTO}

    private static final Random random = new Random();

    public String name;
    public String id;
    public String key;
    public Source source;
    public String audioFolder;
    public String sourceUrl;
    public long lastModified;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public List<AudioItem> items;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The activity that built the playlist: its class name and simple name. */
    public String activityClassName;
    public String activityName;
    private int currentIndex = -1;

    public static class Builder {
        public enum Status {PENDING, COMPLETE, CANCELLED}

        public String name = "";
        public String id = "";
        public String key = "";
        public Source source = Source.MANUAL;
        public String audioFolder = "";
        public String sourceUrl = "";
        public long timestamp;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public Status status = Status.PENDING;
        public String activityClassName = "";
        public String activityName = "";

        public Builder(Context context) {
            if (context != null) {
                activityClassName = context.getClass().getName();
                activityName = context.getClass().getSimpleName();
            }
        }

        /** A builder holding the playlist's settings, without its items. */
        Builder(Playlist playlist) {
            this((Context) null);
            name = playlist.name;
            id = playlist.id;
            key = playlist.key;
            source = playlist.source;
            audioFolder = playlist.audioFolder;
            sourceUrl = playlist.sourceUrl;
            timestamp = playlist.lastModified;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            activityClassName = playlist.activityClassName;
            activityName = playlist.activityName;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.id = id;
            playlist.key = key;
            playlist.source = source;
            playlist.audioFolder = audioFolder;
            playlist.sourceUrl = sourceUrl;
            playlist.lastModified = timestamp;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            playlist.activityClassName = activityClassName;
            playlist.activityName = activityName;
            return playlist;
        }
    }

    /**
     * Makes sure the class is initialised before playlists are compared field by field.
     */
    public static void ensureLoaded() {
    }

    /**
     * @return true when the app's track list names a podcast feed, whose episodes come by
     * expansion
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Podcast13429_track_types)) {
            if (AudioItem.Type.PODCAST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** The same playlist (key and id), whatever its items. */
    public boolean matches(Playlist other) {
        return other != null && EqualityUtils.areEqual(key, other.key) && EqualityUtils.areEqual(id, other.id);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            if (EqualityUtils.areEqual(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next item. At the end of an item, repeat one keeps it; otherwise shuffle picks
     * another at random, and in order the list ends after its last item unless all repeat. A
     * person's request always moves on, wrapping around.
     *
     * @return the new current index, -1 when playback is to stop
     */
    public int next(Advance advance) {
        int size = size();
        if (size == 0) {
            currentIndex = -1;
        } else if (advance == Advance.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            int index = random.nextInt(size - 1);
            currentIndex = index >= currentIndex && currentIndex >= 0 ? index + 1 : index;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            currentIndex = advance == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        return currentIndex;
    }

    /**
     * Moves to the item before, wrapping to the last one.
     *
     * @return the new current index, -1 for an empty playlist
     */
    public int previous() {
        int size = size();
        currentIndex = size == 0 ? -1 : (currentIndex <= 0 ? size - 1 : currentIndex - 1);
        return currentIndex;
    }
}
