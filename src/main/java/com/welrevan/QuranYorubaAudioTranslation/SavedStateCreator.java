package com.welrevan.QuranYorubaAudioTranslation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for SlidingPanel$SavedState; it uses the marker constructor to reach the private one.
 */
class SavedStateCreator implements Parcelable.Creator<SlidingPanel$SavedState> {

	@Override
	public SlidingPanel$SavedState createFromParcel(Parcel in) {
		return new SlidingPanel$SavedState(in, (byte) 0);
	}

	@Override
	public SlidingPanel$SavedState[] newArray(int size) {
		return new SlidingPanel$SavedState[size];
	}
}
