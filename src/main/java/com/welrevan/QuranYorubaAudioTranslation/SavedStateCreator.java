/*
 * Parcelable creator that rebuilds SlidingPanel.SavedState through its Parcel constructor and
 * makes typed arrays of the requested size.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for SlidingPanel.SavedState.
 */
class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {

	@Override
	public SlidingPanel.SavedState createFromParcel(Parcel in) {
		return new SlidingPanel.SavedState(in);
	}

	@Override
	public SlidingPanel.SavedState[] newArray(int size) {
		return new SlidingPanel.SavedState[size];
	}
}
