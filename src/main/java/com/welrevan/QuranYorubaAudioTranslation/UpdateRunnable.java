/*
 * Asks the list activity's adapter to redraw its rows, and does nothing while the list has no
 * adapter yet.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.widget.BaseAdapter;

/**
 * Redraws the list rows.
 */
public class UpdateRunnable implements Runnable {

	final Podcast17872 podcast;

	public UpdateRunnable(Podcast17872 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void run() {
		BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
