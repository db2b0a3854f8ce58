package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ordered list of tracks with a current selection. The id is the playlist path, which is also
 * its asset folder; the tracks are fixed when the playlist is built by a PlaylistExpander.
 */
public class Playlist {
	/**
	 * Episode activity class by playlist id, so a playlist rebuilt without being told the class
	 * (as the playlist managers do) still knows it.
	 */
	private static final Map<String, String> episodeClasses = new ConcurrentHashMap<String, String>();

	/**
	 * Index lookups by playlist id and uri; an entry is checked against the track list before it
	 * is used, and clearCache empties it.
	 */
	private static final Map<String, Integer> indexCache = new ConcurrentHashMap<String, Integer>();

	private final String id;
	private final String name;
	private final String description;
	private final String author;
	private final String link;
	private final String imageUrl;
	private final String baseUrl;
	private final long timestamp;
	private final List<AudioItem> tracks;
	private final String episodeClass;

	/**
	 * -1 means no selection; selectIndex never sets -1 again, only a valid index.
	 */
	private int currentIndex = -1;
	private PlayerState state = PlayerState.Stopped;
	private PlaybackOrder playbackOrder;
	private RepeatMode repeatMode;

	Playlist(PlaylistExpander source) {
		id = source.id;
		name = source.name;
		description = source.description;
		author = source.author;
		link = source.link;
		imageUrl = source.imageUrl;
		baseUrl = source.baseUrl;
		timestamp = source.timestamp;
		// Copied and read-only, so later changes to the expander's list do not reach this
		// playlist.
		tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(source.tracks));
		playbackOrder = source.playbackOrder;
		repeatMode = source.repeatMode;
		episodeClass = source.episodeClass;
		// One entry per id; a later build with another class replaces it for every copy.
		if (id != null && episodeClass != null) {
			episodeClasses.put(id, episodeClass);
		}
	}

	/**
	 * True when both arrays exist and hold at least one entry.
	 */
	static boolean resourcesExist(Context context, int typesResId, int filesResId) {
		try {
			Resources resources = context.getResources();
			// An empty array counts as missing, and a missing resource id gives false through the
			// catch.
			return resources.getStringArray(typesResId).length > 0
					&& resources.getStringArray(filesResId).length > 0;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	static void clearCache() {
		indexCache.clear();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Asset items are opened as getFolder() + "/" + uri.
	 */
	public String getFolder() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getLink() {
		return link;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public List<AudioItem> getTracks() {
		return tracks;
	}

	public int getCount() {
		return tracks.size();
	}

	public AudioItem getItem(int index) {
		return hasIndex(index) ? tracks.get(index) : null;
	}

	/**
	 * The cache key of the item, which is its uri; null out of range.
	 */
	public String getItemName(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * An index outside the list leaves the selection as it is.
	 */
	public void selectIndex(int index) {
		if (hasIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean hasIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public boolean isCurrent(int index) {
		// Without the -1 check, an index of -1 would match the empty selection.
		return index != -1 && index == currentIndex;
	}

	/**
	 * Looks for this very item first, then for an item with the same uri; -1 when absent.
	 */
	public int indexOf(AudioItem item) {
		if (item == null) {
			return -1;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i) == item) {
				return i;
			}
		}
		return indexOf(item.getUri());
	}

	public int indexOf(String uri) {
		if (uri == null) {
			return -1;
		}
		// The cache is shared by all playlists, so the id is part of the key; a null id becomes
		// "null".
		String key = id + "\n" + uri;
		Integer cached = indexCache.get(key);
		// An entry left by a playlist with the same id but other tracks fails this uri check and
		// is looked up again.
		if (cached != null && uri.equals(getItemName(cached.intValue()))) {
			return cached.intValue();
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (uri.equals(tracks.get(i).getUri())) {
				// Only the first match is cached, so duplicate uris resolve to the earliest index.
				indexCache.put(key, Integer.valueOf(i));
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same playlist id, so an expanded or reloaded copy matches the playlist it came from.
	 */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Identity, unlike matches, which compares ids.
	 */
	public boolean isSame(Playlist other) {
		return this == other;
	}

	/**
	 * Moves to the next track. At the end only ALL_TRACKS wraps to the first track; when a track
	 * ends by itself (AUTOMATIC) ONE_TRACK stays on it. Returns false when there is nowhere to go.
	 */
	public boolean advance(AdvanceMode mode) {
		if (tracks.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only on AUTOMATIC with a valid selection; any other mode moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && hasIndex(currentIndex)) {
			return true;
		}
		// From -1 this selects the first track.
		if (currentIndex + 1 < tracks.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track; at the first track only ALL_TRACKS wraps to the last.
	 */
	public boolean previous() {
		if (tracks.isEmpty()) {
			return false;
		}
		// At 0 or -1 there is no previous track; ALL_TRACKS then selects the last.
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = tracks.size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * The player state, as set by the audio service while it plays this playlist.
	 */
	public PlayerState getState() {
		return state;
	}

	public void setState(PlayerState state) {
		this.state = state;
	}

	public PlaybackOrder getPlaybackOrder() {
		return playbackOrder;
	}

	public void setPlaybackOrder(PlaybackOrder playbackOrder) {
		this.playbackOrder = playbackOrder;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	/**
	 * Class name of the activity that shows one episode of this playlist; null when never told.
	 */
	public String getEpisodeClass() {
		if (episodeClass != null) {
			return episodeClass;
		}
		return id != null ? episodeClasses.get(id) : null;
	}
}
