/*
 * Items cannot change once built: Builder's public fields collect the values and build() copies
 * them into a new AudioItem. There are two kinds of equality: isSameAs for the episode's identity
 * and equals for every field. Parcel writes and reads the fields in one fixed order.
 */
package com.mivorio.dev476632.app488330;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: an episode, a stream or a sound the app ships. Duration is in seconds.
 */
public final class AudioItem implements Parcelable {
    /**
     * A constant's name is what travels in a Parcel and its ordinal feeds hashCode, so renaming or
     * reordering constants changes both.
     */
    public enum Type {
        REMOTE_FILE, LIVE_STREAM, PODCAST, LOCAL_FILE, ASSET, RESOURCE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String pubDate;
    public final int duration;
    public final Type type;

    public static final class Builder {
        /**
         * Fields left unset stay empty strings, duration 0 and REMOTE_FILE, so empty() gives an
         * item with no null texts.
         */
        public String uri = "";
        public String title = "";
        public String description = "";
        public String artist = "";
        public String album = "";
        public String pubDate = "";
        public int duration;
        public Type type = Type.REMOTE_FILE;

        public AudioItem build() {
            return new AudioItem(uri, title, description, artist, album, pubDate, duration, type);
        }
    }

    AudioItem(String uri, String title, String description, String artist, String album, String pubDate,
              int duration, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.pubDate = pubDate;
        this.duration = duration;
        this.type = type;
    }

    public static AudioItem empty() {
        return new Builder().build();
    }

    /** Episodes and streams fetched over the network. */
    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM || type == Type.PODCAST;
    }

    /** A remote episode whose file can be kept in the audio cache. */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isResource() {
        return type == Type.RESOURCE;
    }

    /** The same episode: same URI and type, whatever its texts. */
    public boolean isSameAs(AudioItem other) {
        // Texts and duration are ignored, but type is not: the same URI as PODCAST and as
        // REMOTE_FILE counts as two different episodes.
        return other != null && EqualityUtils.areEqual(uri, other.uri) && type == other.type;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return EqualityUtils.areEqual(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem that = (AudioItem) o;
        // Builds on isSameAs, then compares duration and every text field.
        return isSameAs(that) && duration == that.duration && EqualityUtils.areEqual(title, that.title)
                && EqualityUtils.areEqual(description, that.description) && EqualityUtils.areEqual(artist, that.artist)
                && EqualityUtils.areEqual(album, that.album) && EqualityUtils.areEqual(pubDate, that.pubDate);
    }

    @Override
    public int hashCode() {
        // Only type, uri, title and pubDate feed the hash, and equals compares all of them, so
        // items that differ only in description, artist, album or duration may share a hash.
        return HashUtils.hash(HashUtils.hash(17, type.ordinal()), new Object[]{uri, title, pubDate});
    }

    @Override
    public String toString() {
        return type + " " + uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the read order in createFromParcel, field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads run in the order they were
            // written; valueOf throws on a type name it does not know.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
