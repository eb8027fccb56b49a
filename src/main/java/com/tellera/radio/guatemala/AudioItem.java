package com.tellera.radio.guatemala;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or stream of a playlist. The uri is a web URL or, for a bundled file, a path under the
 * playlist's audio folder in the assets. The uri is also the item's cache key.
 */
public class AudioItem implements Parcelable {
    /**
     * The words of the track-types arrays. A playlist entry is a remote .pls or .m3u file that the
     * playlist expander replaces with the streams it lists.
     */
    public enum Type {
        FILE, STREAM, PLAYLIST;

        public boolean isLive() {
            return this != FILE;
        }

        static Type parse(String word) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(word != null ? word.trim() : "")) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String uri;
    public final String title;
    public String artist;
    public String album;
    public String year;
    public final String description;
    public final Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return this.uri.startsWith("http://") || this.uri.startsWith("https://");
    }

    public boolean isDownloadable() {
        return this.hasUrl() && !this.type.isLive();
    }

    public boolean isAsset() {
        return this.uri.length() > 0 && Uri.parse(this.uri).getScheme() == null;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && this.uri.equals(other.uri) && this.title.equals(other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        out.writeString(this.description);
        out.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, in.readString(), Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
