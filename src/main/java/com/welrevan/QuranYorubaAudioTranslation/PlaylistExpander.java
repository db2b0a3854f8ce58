package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from a path or an id and name, plus tracks from resource arrays. It can be
 * cancelled from another thread: adding tracks stops and build() returns null.
 */
public class PlaylistExpander {
	String id;
	String name;
	String description;
	String author;
	String link;
	String imageUrl;
	String baseUrl;
	/**
	 * Defaults to creation time; setTimestamp overrides it.
	 */
	long timestamp = System.currentTimeMillis();
	final List<AudioItem> tracks = new ArrayList<AudioItem>();
	PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	String episodeClass;
	/**
	 * MANUAL, the only mode: tracks are added only when asked for.
	 */
	private ExpandMode expandMode = ExpandMode.MANUAL;

	/**
	 * Volatile so the check in addTracks sees a cancel from another thread; writes go through the
	 * synchronized methods.
	 */
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * The context is not kept; withResources is handed the one it reads from.
	 */
	public PlaylistExpander(Context context) {
	}

	public PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The path is the playlist id; its last segment is the name.
	 */
	public PlaylistExpander withPlaylistPath(String path) {
		id = path;
		// Example: "music/quran" gives "quran"; a path without a slash is its own name; a trailing
		// slash gives "".
		name = path != null ? path.substring(path.lastIndexOf('/') + 1) : null;
		return this;
	}

	public PlaylistExpander withResources(Context context, int filesId, int titlesId,
			int descriptionsId, int typesId) {
		Resources resources = context.getResources();
		// All four array ids must exist; a missing one throws Resources.NotFoundException.
		return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
				resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
	}

	public PlaylistExpander withExpandMode(ExpandMode expandMode) {
		this.expandMode = expandMode;
		return this;
	}

	public PlaylistExpander withPlaybackOrder(PlaybackOrder playbackOrder) {
		this.playbackOrder = playbackOrder;
		return this;
	}

	public PlaylistExpander withRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistExpander withEpisodeClass(String episodeClass) {
		this.episodeClass = episodeClass;
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setAuthor(String author) {
		this.author = author;
		return this;
	}

	public PlaylistExpander setLink(String link) {
		this.link = link;
		return this;
	}

	public PlaylistExpander setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		return this;
	}

	public PlaylistExpander setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		return this;
	}

	/**
	 * Replaces the tracks with a copy of the list; addTracks appends after them.
	 */
	public PlaylistExpander setTracks(List<AudioItem> tracks) {
		this.tracks.clear();
		if (tracks != null) {
			this.tracks.addAll(tracks);
		}
		return this;
	}

	public PlaylistExpander setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	/**
	 * Appends one track per file; a missing title or description is "", a missing track type is
	 * FILE. Other track types must be TrackType names.
	 */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
			String[] trackTypes) {
		if (files != null) {
			// A cancel stops between tracks; tracks already added stay.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				String type = entry(trackTypes, i);
				// An unknown or differently cased name throws IllegalArgumentException from
				// valueOf.
				TrackType trackType = "".equals(type) ? TrackType.FILE : TrackType.valueOf(type);
				tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						"", "", "", 0, trackType));
			}
		}
		return this;
	}

	private static String entry(String[] values, int index) {
		// A null or short array, or a null element, gives "", so the files array alone sets the
		// count.
		return values != null && index < values.length && values[index] != null ? values[index] : "";
	}

	/**
	 * Returns null when cancelled before or while building.
	 */
	public Playlist build() {
		// Fails only when cancelled; a finished expander can build again, each time a new
		// Playlist.
		if (!moveTo(TaskState.RUNNING)) {
			return null;
		}
		Playlist playlist = new Playlist(this);
		// A cancel during construction discards the playlist just built.
		return moveTo(TaskState.FINISHED) ? playlist : null;
	}

	public synchronized void cancel() {
		// Synchronized with moveTo, so a cancel lands before or after each state change, never
		// inside one.
		state = TaskState.CANCELLED;
	}

	/**
	 * A cancel wins: once cancelled the state no longer changes.
	 */
	private synchronized boolean moveTo(TaskState newState) {
		if (state == TaskState.CANCELLED) {
			return false;
		}
		state = newState;
		return true;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
