/*
 * Describes one track as an immutable value that is filled in through the mutable Builder. The
 * same seven fields are carried in a Parcel and stored as JSON. Type decides how uri is read, and
 * isDownloadable and hasShareableUri also require an http or https address. normalizeUri and
 * isSameItem compare tracks by address, so differing metadata or scheme and host spelling don't
 * split one track into two.
 */
package com.cynelia.mauliddibamp3offline;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path for ASSET tracks and a web address for URL
 * tracks and live streams.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET,
        URL,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built from an untouched Builder, so its uri and text fields are null and its type is ASSET.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        // A builder with no type yields an ASSET track, so type is never null after construction.
        type = builder.type != null ? builder.type : Type.ASSET;
    }

    public static final class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public Type type;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    /**
     * The shared item that stands for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only URL tracks can be downloaded; assets are on the device and live streams never end.
     */
    public boolean isDownloadable() {
        return type == Type.URL && isWebUri(uri);
    }

    /**
     * Asset paths mean nothing outside this app, so only web addresses are shared.
     */
    public boolean hasShareableUri() {
        return !isAsset() && isWebUri(uri);
    }

    private static boolean isWebUri(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Trimmed, with a lower-case scheme and host and no trailing slash, so that two spellings of
     * one address compare equal.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        int schemeEnd = normalized.indexOf("://");
        if (schemeEnd > 0) {
            int hostEnd = normalized.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0) {
                hostEnd = normalized.length();
            }
            normalized = normalized.substring(0, hostEnd).toLowerCase(Locale.US) + normalized.substring(hostEnd);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * The same item, or two items with the same type and the same normalized uri.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        // The a.uri != null test stops two null-uri items of one type from matching through the ""
        // that normalizeUri returns for null. The compare ignores case in the path too, so
        // "/Track.mp3" matches "/track.mp3".
        return a.equals(b) || (a.type == b.type && a.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("type", type.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        Builder builder = new Builder();
        builder.uri = json.getString("uri");
        // Missing optional fields stay null. uri and type are required, and getString throws
        // JSONException when either is absent.
        builder.title = json.optString("title", null);
        builder.description = json.optString("description", null);
        builder.artist = json.optString("artist", null);
        builder.album = json.optString("album", null);
        builder.year = json.optString("year", null);
        try {
            // An unknown type name becomes a JSONException, so it fails the same way as any other
            // malformed entry.
            builder.type = Type.valueOf(json.getString("type"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown track type: " + json.getString("type"));
        }
        return builder.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses only uri and type, which equals also compares, so equal items always share a hash.
        return (uri != null ? uri.hashCode() : 0) * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The write order must match the reads in createFromParcel field for field. type travels
        // as its name.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            // type is never null when written, but valueOf throws on a name this enum lacks.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
