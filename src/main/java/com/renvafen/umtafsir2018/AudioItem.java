/*
 * Describes one playlist track and carries it between components as a Parcelable. equals compares
 * url, title, description and type, and hashCode uses the url alone, which stays consistent
 * because equal items share a url. The parcel holds all seven fields in a fixed order, and CREATOR
 * reads them back in that same order.
 */
package com.renvafen.umtafsir2018;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is, its text and its type.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where the audio comes from. The track-types array names each track's type in lower case.
	 */
	public enum Type {
		/** A file in the app's assets, under the playlist's folder. */
		ASSET,
		/** A file on the device. */
		LOCAL,
		/** A file on a server, which the audio cache can download. */
		ONLINE,
		/** A live stream. */
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/** The type named by a track-types entry; an unknown or empty name is ASSET. */
		public static Type fromName(String name) {
			if (name != null) {
				for (Type t : values()) {
					// The name is trimmed and compared without regard to case, so " Online " gives
					// ONLINE.
					if (t.name().equalsIgnoreCase(name.trim())) {
						return t;
					}
				}
			}
			return ASSET;
		}
	}

	/**
	 * A LOCAL item with empty url, title and description; equals also matches any other item with
	 * those same values.
	 */
	private static final AudioItem NONE = new AudioItem("", "", "", Type.LOCAL);

	public String url;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public Type type;

	public AudioItem(String url, String title, String description, Type type) {
		this.url = url;
		this.title = title;
		this.description = description;
		// A null type becomes ASSET, the same default that fromName uses.
		this.type = type == null ? Type.ASSET : type;
	}

	/** The item that stands for no item. */
	public static AudioItem none() {
		return NONE;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isOnline() {
		// LIVE counts as online as well, although only ONLINE is cacheable.
		return type == Type.ONLINE || type == Type.LIVE;
	}

	/** Only a file on a server can be downloaded into the cache. */
	public boolean isCacheable() {
		return type == Type.ONLINE;
	}

	/** The key under which the audio cache keeps a URL: the URL without its query and fragment. */
	public static String cacheKey(String url) {
		if (url == null) {
			return "";
		}
		int end = url.length();
		int q = url.indexOf('?');
		if (q >= 0) {
			end = q;
		}
		int f = url.indexOf('#');
		if (f >= 0 && f < end) {
			end = f;
		}
		return url.substring(0, end);
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		// Two nulls are equal; a null and an item are not.
		return a == null ? b == null : a.equals(b);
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
		// artist, album and year are not compared, so items that differ only in their tags are
		// equal.
		return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode() {
		return url == null ? 0 : url.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type comes last in the parcel, after artist, album and year, so the constructor
			// gets null and the field is set once the type is read.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
