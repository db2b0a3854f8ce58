package com.welrevan.QuranYorubaAudioTranslation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist track. The uri is the item's identity and its cache key; the duration is in
 * seconds (0 when unknown) and the date is the feed's date string.
 */
public class AudioItem implements Parcelable {
	/**
	 * Uri may be null. The checks below then all fail, so a null uri counts as an asset.
	 */
	private final String uri;
	private final String title;
	private final String description;
	private final String date;
	private final String album;
	private final String artist;
	private final int duration;
	private final TrackType trackType;

	public AudioItem(String uri, String title, String description, String date, String album,
			String artist, int duration, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.date = date;
		this.album = album;
		this.artist = artist;
		this.duration = duration;
		this.trackType = trackType;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public int getDuration() {
		return duration;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isLocalFile() {
		// Either a file: uri or an absolute path such as "/sdcard/a.mp3".
		return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
	}

	public boolean isResource() {
		return uri != null && uri.startsWith("android.resource:");
	}

	/**
	 * A plain name, opened inside the playlist's asset folder.
	 */
	public boolean isAsset() {
		// For example "track01.mp3".
		return !isRemote() && !isLocalFile() && !isResource();
	}

	/**
	 * Only remote files can be downloaded; a live stream has no end to download.
	 */
	public boolean isDownloadable() {
		// A remote item must have a non-null trackType, or this throws; writeToParcel needs it as
		// well.
		return isRemote() && !trackType.isLiveStream();
	}

	public boolean isSameItem(AudioItem other) {
		// Identity is the uri alone. An item with a null uri matches nothing, not even itself.
		return other != null && uri != null && uri.equals(other.uri);
	}

	/**
	 * False when either item is null, so two missing items never count as the same.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(date);
		out.writeString(album);
		out.writeString(artist);
		out.writeInt(duration);
		// Written by name. CREATOR reads it back with valueOf, so a renamed constant cannot be
		// read from an older parcel.
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads follow writeToParcel's order.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readInt(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
