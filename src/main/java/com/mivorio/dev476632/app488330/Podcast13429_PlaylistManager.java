/*
 * Runs playlist work on an IntentService's single worker thread. LOAD reads a saved JSON playlist
 * from app storage, EXPAND rebuilds the playlist from string-array resources and fetched RSS
 * feeds, and SAVE writes it back as JSON. The result lives in the static playlist field, which
 * CopyPlaylist fills before an expand or save and getPlaylist reads afterwards. The static status
 * field is set by onStart when an intent is queued and set again by the handler when the work
 * ends. Each outcome goes out as a local broadcast named PREFIX + ".broadcast." plus the outcome,
 * and errors carry the failed status in EXTRA_STATUS.
 */
package com.mivorio.dev476632.app488330;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, expands and saves the list screen's playlist in the background. EXPAND turns each podcast
 * feed entry of the track arrays into the feed's episodes. Results come as local broadcasts under
 * getPrefix(), and the playlist through getPlaylist().
 */
public class Podcast13429_PlaylistManager extends IntentService {
    /**
     * Root of the action names (PREFIX + ".action.LOAD", ".action.EXPAND", ".action.SAVE") and of
     * the broadcast names; the extras use the separate EXTRA root.
     */
    private static final String PREFIX = "com.mivorio.dev476632.app488330.Podcast13429.PlaylistManager";
    private static final String EXTRA = "com.mivorio.dev476632.app488330.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA + "STATUS";

    /**
     * Static and volatile so that UI code calling the static getters sees the worker thread's
     * writes; one playlist and one status are shared by all queued intents, which run one at a
     * time.
     */
    private static volatile Playlist playlist;
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;

    public Podcast13429_PlaylistManager() {
        super("Podcast13429_PlaylistManager");
    }

    /** Hands the manager a copy of the playlist to expand from or to save. */
    public static void CopyPlaylist(Playlist source) {
        // The items list is copied, so adding or removing entries in source.items later leaves the
        // copy unchanged, while the AudioItem objects themselves are shared; the current index is
        // carried over separately.
        Playlist copy = new Playlist.Builder(source).build();
        copy.items = new ArrayList<>(source.items);
        copy.setCurrentIndex(source.getCurrentIndex());
        playlist = copy;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    public static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PREFIX + ".action.LOAD", null, context, Podcast13429_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    /** Loading, expanding or saving is under way. */
    public static boolean isActive(Context context) {
        // Also true while an intent still waits in the queue, because onStart sets these states
        // before onHandleIntent runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING;
    }

    public static boolean isExpanding(Context context) {
        return status == PlaylistStatus.EXPANDING;
    }

    public static boolean isSaved(Context context) {
        return status == PlaylistStatus.SAVED;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Marked at once, so that screens see the work as active while it waits in the queue.
        String action = intent != null ? intent.getAction() : null;
        if ((PREFIX + ".action.LOAD").equals(action)) {
            status = PlaylistStatus.LOADING;
        } else if ((PREFIX + ".action.EXPAND").equals(action)) {
            status = PlaylistStatus.EXPANDING;
        } else if ((PREFIX + ".action.SAVE").equals(action)) {
            status = PlaylistStatus.SAVING;
        }
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if ((PREFIX + ".action.LOAD").equals(action)) {
            // A missing MAX_AGE_MILLISECS gives 0, which accepts a saved file of any age.
            load(filename, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        } else if ((PREFIX + ".action.EXPAND").equals(action)) {
            try {
                // expand uses the playlist set by CopyPlaylist or by an earlier load as its
                // template; a null template gives a fresh builder.
                playlist = expand(playlist, intent);
                status = PlaylistStatus.EXPANDED;
                broadcast("PLAYLIST_EXPANDED", null);
            } catch (IOException | XmlPullParserException e) {
                status = PlaylistStatus.ERROR_EXPANDING;
                broadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
                // Returning here means a failed expand never saves, even when SAVE_AFTER_EXPANDING
                // is set.
                return;
            }
            if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                // Saves the playlist just expanded, so a SAVED or ERROR broadcast follows
                // PLAYLIST_EXPANDED for the same intent.
                save(filename);
            }
        } else if ((PREFIX + ".action.SAVE").equals(action)) {
            save(filename);
        }
    }

    private void broadcast(String name, PlaylistStatus errorStatus) {
        Intent intent = new Intent(PREFIX + ".broadcast." + name);
        if (errorStatus != null) {
            intent.putExtra(EXTRA_STATUS, errorStatus.name());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** A saved playlist younger than maxAge (any age when 0) becomes the playlist. */
    private void load(String filename, long maxAge) {
        File file = filename != null ? getFileStreamPath(filename) : null;
        // For example, with maxAge 3600000 a file written two hours ago is too old, and the method
        // reports NOT_LOADED without reading it.
        if (file != null && file.exists() && (maxAge <= 0 || System.currentTimeMillis() - file.lastModified() < maxAge)) {
            try (InputStream in = openFileInput(filename)) {
                // An unreadable file, bad JSON, a missing key, or an unknown enum name thrown by
                // valueOf in fromJson all fall through to NOT_LOADED rather than an error
                // broadcast.
                playlist = fromJson(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
                status = PlaylistStatus.LOADED;
                broadcast("PLAYLIST_LOADED", null);
                return;
            } catch (IOException | JSONException | IllegalArgumentException ignored) {
            }
        }
        status = PlaylistStatus.NOT_LOADED;
        broadcast("PLAYLIST_NOT_LOADED", null);
    }

    private void save(String filename) {
        // Read once into a local, so the null check and the write see the same object even if
        // CopyPlaylist replaces the field in the meantime.
        Playlist current = playlist;
        if (current != null && filename != null) {
            File target = getFileStreamPath(filename);
            // The JSON goes to a .tmp file that is then renamed over the target, so a failed write
            // leaves the previously saved file in place.
            File temp = new File(target.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(toJson(current).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                // With the temp file gone, renameTo below fails and the save ends as ERROR_SAVING.
                temp.delete();
            }
            if (temp.renameTo(target)) {
                status = PlaylistStatus.SAVED;
                broadcast("PLAYLIST_SAVED", null);
                return;
            }
        }
        status = PlaylistStatus.ERROR_SAVING;
        broadcast("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    /**
     * Builds the playlist from the template and the four parallel track arrays; a podcast feed
     * entry is replaced by the feed's episodes.
     */
    private Playlist expand(Playlist template, Intent intent) throws IOException, XmlPullParserException {
        Resources res = getResources();
        // The four arrays are read in parallel by index, so titles, descriptions and types must be
        // at least as long as files, and each types entry must be an AudioItem.Type name for
        // valueOf.
        String[] files = res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        String[] titles = res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
        String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
        String[] types = res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
        Playlist.Builder builder = template != null ? new Playlist.Builder(template) : new Playlist.Builder((Context) null);
        // The template's items are discarded; only its other settings carry over.
        builder.items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
            if (type == AudioItem.Type.PODCAST) {
                // A podcast entry is replaced by every episode its feed yields, with the feed URL
                // used to resolve relative enclosure links; sourceUrl and source end up recording
                // the last such feed.
                builder.items.addAll(parseFeed(fetch(files[i]), files[i]));
                builder.sourceUrl = files[i];
                builder.source = Playlist.Source.FEED;
            } else {
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = type;
                builder.items.add(item.build());
            }
        }
        builder.timestamp = System.currentTimeMillis();
        builder.status = Playlist.Builder.Status.COMPLETE;
        return builder.build();
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = DownloadUtils.openConnection(url, "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
        try (InputStream in = connection.getInputStream()) {
            return readAll(in);
        } finally {
            // The connection is closed in finally, so a failed read also releases it.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads 8 KB at a time until read returns -1 at the end of the stream.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Reads the items of an RSS 2.0 feed. An item without an enclosure URL is left out; relative
     * URLs are resolved against the feed's.
     */
    static List<AudioItem> parseFeed(byte[] feed, String feedUrl) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, prefixed names such as "itunes:author" arrive as the
        // literal tag name, which the string comparisons below depend on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new java.io.ByteArrayInputStream(feed), null);
        List<AudioItem> items = new ArrayList<>();
        String channelTitle = "";
        AudioItem.Builder item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(tag)) {
                    item = new AudioItem.Builder();
                    // The uri starts empty, so an item without an enclosure is recognised at its
                    // end tag by its zero length and dropped. The album is the channel title seen
                    // so far.
                    item.uri = "";
                    item.album = channelTitle;
                } else if ("enclosure".equals(tag) && item != null) {
                    item.uri = NetworkUtils.resolveUrl(parser.getAttributeValue(null, "url"), feedUrl);
                } else if ("title".equals(tag)) {
                    // nextText leaves the parser on the title's end tag, so the loop's next()
                    // continues after it.
                    String text = parser.nextText().trim();
                    if (item != null) {
                        item.title = text;
                    } else if (channelTitle.isEmpty()) {
                        // Only the first title outside an item becomes the channel title, so later
                        // titles outside items, such as a channel image's, do not replace it.
                        channelTitle = text;
                    }
                } else if (item != null && "description".equals(tag)) {
                    item.description = parser.nextText().trim();
                } else if (item != null && "pubDate".equals(tag)) {
                    item.pubDate = parser.nextText().trim();
                } else if (item != null && ("author".equals(tag) || "itunes:author".equals(tag))) {
                    item.artist = parser.nextText().trim();
                } else if (item != null && "itunes:duration".equals(tag)) {
                    item.duration = parseDuration(parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                // Only an item's end tag completes an episode, and the builder is then reset so
                // that tags between items count as channel tags.
                if (item.uri.length() > 0) {
                    items.add(item.build());
                }
                item = null;
            }
        }
        return items;
    }

    /** "1:02:03", "02:03" or "123" in seconds; 0 when unreadable. */
    static int parseDuration(String text) {
        // Each colon-separated part multiplies the running total by 60 before adding itself:
        // "1:02:03" gives (1*60+2)*60+3 = 3723, and any part that is not a number gives 0.
        int seconds = 0;
        try {
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONObject json = new JSONObject();
        // These keys must match the ones fromJson reads; lastModified is read back into the
        // builder's timestamp.
        json.put("name", playlist.name).put("id", playlist.id).put("key", playlist.key)
                .put("source", playlist.source.name()).put("audioFolder", playlist.audioFolder)
                .put("sourceUrl", playlist.sourceUrl).put("lastModified", playlist.lastModified)
                .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                .put("activityClassName", playlist.activityClassName).put("activityName", playlist.activityName)
                .put("currentIndex", playlist.getCurrentIndex());
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
            items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("pubDate", item.pubDate).put("duration", item.duration).put("type", item.type.name()));
        }
        return json.put("items", items);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // Every key is required, because getString, getLong, getInt and getJSONArray throw
        // JSONException when a key is missing.
        Playlist.Builder builder = new Playlist.Builder((Context) null);
        builder.name = json.getString("name");
        builder.id = json.getString("id");
        builder.key = json.getString("key");
        builder.source = Playlist.Source.valueOf(json.getString("source"));
        builder.audioFolder = json.getString("audioFolder");
        builder.sourceUrl = json.getString("sourceUrl");
        builder.timestamp = json.getLong("lastModified");
        builder.shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
        builder.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        builder.activityClassName = json.getString("activityClassName");
        builder.activityName = json.getString("activityName");
        builder.items = new ArrayList<>();
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = o.getString("uri");
            item.title = o.getString("title");
            item.description = o.getString("description");
            item.artist = o.getString("artist");
            item.album = o.getString("album");
            item.pubDate = o.getString("pubDate");
            item.duration = o.getInt("duration");
            item.type = AudioItem.Type.valueOf(o.getString("type"));
            builder.items.add(item.build());
        }
        Playlist playlist = builder.build();
        // The current index is applied after build, as toJson wrote it.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }
}
