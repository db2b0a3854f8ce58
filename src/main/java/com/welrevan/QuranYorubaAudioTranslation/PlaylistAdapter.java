package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List rows for a playlist: the track title, with the current track in bold, and below it the
 * player's state for the current track or else the item's cache status, when there is one to tell.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final Context context;
	private Playlist playlist;
	private CacheStore cacheStore;

	public PlaylistAdapter(Context context, Playlist playlist, CacheStore cacheStore) {
		this.context = context;
		this.playlist = playlist;
		this.cacheStore = cacheStore;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null while the cache service is not bound; the rows then show no status.
	 */
	public void setCacheStore(CacheStore cacheStore) {
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids shift whenever the playlist changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Rows are recycled, so every field is set on each call, empty text included.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
		}
		AudioItem item = getItem(position);
		TextView titleView = (TextView) row.findViewById(R.id.row_title);
		TextView statusView = (TextView) row.findViewById(R.id.row_status);
		titleView.setText(item != null ? item.getTitle() : "");
		titleView.setTypeface(null, playlist != null && playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
		String statusText = "";
		if (item != null) {
			// With no cache store every item counts as NONE and shows no status.
			ItemStatus status = cacheStore != null ? cacheStore.getStatus(item.getUri()) : ItemStatus.NONE;
			// Playing and paused are the player's to tell, for the current track only; the cache
			// keeps whichever of them the episode page set last.
			if (status == ItemStatus.PLAYING || status == ItemStatus.PAUSED) {
				status = ItemStatus.NONE;
			}
			// playlist is not null here, since item came from it.
			if (playlist.isCurrent(position) && playlist.getState() == PlayerState.Playing) {
				status = ItemStatus.PLAYING;
			} else if (playlist.isCurrent(position) && playlist.getState() == PlayerState.Paused) {
				status = ItemStatus.PAUSED;
			}
			// A null status shows nothing, and neither do NONE and READY.
			if (status != null && status != ItemStatus.NONE && status != ItemStatus.READY) {
				statusText = status.getLabel(context);
			}
		}
		statusView.setText(statusText);
		return row;
	}
}
