/*
 * Persists one Playlist as a UTF-8 JSON object with a tracks array, in a private app file. load
 * rebuilds the playlist through a PlaylistExpander and keeps it for readPlaylist; save serializes
 * the playlist it holds. Both change state only through moveTo, stepping from PENDING to RUNNING
 * and then to FINISHED or FAILED, except that once another thread sets CANCELLED the state stays
 * there and load stops at its next check.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes one playlist as a JSON file in the app's files directory. The playlist
 * managers set state to CANCELLED from another thread to stop a load.
 */
public class PlaylistStore {
	/**
	 * Volatile so that a cancel written on another thread is seen by the read loop; within this
	 * class it is written only by moveTo.
	 */
	volatile TaskState state = TaskState.PENDING;

	/**
	 * When the stored playlist was expanded, in milliseconds since the epoch.
	 */
	long timestamp;

	/**
	 * Set by the constructor or by a successful load; save reads it without a null check, so it
	 * must be set before save.
	 */
	private Playlist playlist;

	public PlaylistStore() {
	}

	public PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Throws FileNotFoundException when the file is absent and IOException when it cannot be read
	 * or is not a stored playlist.
	 */
	void load(Context context, String filename) throws IOException {
		// A store that is already cancelled reads nothing and leaves playlist as it was.
		if (!moveTo(TaskState.RUNNING)) {
			return;
		}
		String text;
		try {
			Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
			try {
				StringBuilder builder = new StringBuilder();
				char[] buffer = new char[4096];
				int count;
				// Cancellation is checked after each 4096-char chunk, so at most one more chunk is
				// read once it is set.
				while ((count = reader.read(buffer)) != -1 && !isCancelled()) {
					builder.append(buffer, 0, count);
				}
				text = builder.toString();
			} finally {
				reader.close();
			}
			// A cancelled load returns without parsing, without an error and without changing
			// state or playlist.
			if (isCancelled()) {
				return;
			}
			JSONObject json = new JSONObject(text);
			// Optional fields that are absent come back as null through optString's fallback,
			// while a missing id or timestamp makes getString or getLong throw JSONException,
			// reported as not a stored playlist.
			PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.optString("name", null))
					.setDescription(json.optString("description", null))
					.setAuthor(json.optString("author", null))
					.setLink(json.optString("link", null))
					.setImageUrl(json.optString("imageUrl", null))
					.setBaseUrl(json.optString("baseUrl", null))
					.setTimestamp(json.getLong("timestamp"))
					.withEpisodeClass(json.optString("episodeClass", null));
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// Only uri is required per track: a missing title, date, album or artist becomes
				// an empty string, a missing duration becomes 0, and a missing trackType becomes
				// FILE.
				items.add(new AudioItem(track.getString("uri"), track.optString("title"),
						track.optString("description", null), track.optString("date"), track.optString("album"),
						track.optString("artist"), track.optInt("duration"),
						TrackType.valueOf(track.optString("trackType", TrackType.FILE.name()))));
			}
			// Taken from the file, not from the clock, so it matches the value save last wrote.
			timestamp = json.getLong("timestamp");
			playlist = expander.setTracks(items).build();
			moveTo(TaskState.FINISHED);
		} catch (JSONException e) {
			moveTo(TaskState.FAILED);
			throw new IOException("Not a stored playlist: " + filename, e);
		} catch (IllegalArgumentException e) {
			// TrackType.valueOf throws this when the stored trackType matches no constant.
			moveTo(TaskState.FAILED);
			throw new IOException("Unknown track type in " + filename, e);
		} catch (IOException e) {
			moveTo(TaskState.FAILED);
			throw e;
		}
	}

	/**
	 * Writes the playlist with its own timestamp, so a re-save does not make it fresh.
	 */
	void save(Context context, String filename) throws IOException {
		moveTo(TaskState.RUNNING);
		try {
			timestamp = playlist.getTimestamp();
			JSONObject json = new JSONObject();
			// JSONObject.put drops a key whose value is null, so a null field is left out of the
			// file and load reads it back as null.
			json.put("timestamp", timestamp);
			json.put("id", playlist.getId());
			json.put("name", playlist.getName());
			json.put("folder", playlist.getFolder());
			json.put("description", playlist.getDescription());
			json.put("author", playlist.getAuthor());
			json.put("link", playlist.getLink());
			json.put("imageUrl", playlist.getImageUrl());
			json.put("baseUrl", playlist.getBaseUrl());
			json.put("episodeClass", playlist.getEpisodeClass());
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.getTracks()) {
				JSONObject track = new JSONObject();
				track.put("uri", item.getUri());
				track.put("title", item.getTitle());
				track.put("description", item.getDescription());
				track.put("date", item.getDate());
				track.put("album", item.getAlbum());
				track.put("artist", item.getArtist());
				track.put("duration", item.getDuration());
				track.put("trackType", item.getTrackType().name());
				tracks.put(track);
			}
			json.put("tracks", tracks);
			Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
			try {
				writer.write(json.toString());
			} finally {
				writer.close();
			}
			moveTo(TaskState.FINISHED);
		} catch (JSONException e) {
			moveTo(TaskState.FAILED);
			throw new IOException("Could not write " + filename, e);
		} catch (IOException e) {
			moveTo(TaskState.FAILED);
			throw e;
		}
	}

	/**
	 * The playlist the last load read; null when nothing was loaded.
	 */
	Playlist readPlaylist(Context context) {
		return playlist;
	}

	/**
	 * A cancel wins: once cancelled the state no longer changes.
	 */
	private synchronized boolean moveTo(TaskState newState) {
		if (state == TaskState.CANCELLED) {
			return false;
		}
		// Because the method is synchronized, the check and the write happen as one step with
		// respect to other moveTo calls.
		state = newState;
		return true;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean hasFailed() {
		return state == TaskState.FAILED;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
