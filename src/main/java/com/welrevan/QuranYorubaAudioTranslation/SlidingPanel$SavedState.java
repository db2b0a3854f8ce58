package com.welrevan.QuranYorubaAudioTranslation;

import android.os.Parcel;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {
		int state;

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SlidingPanel$SavedState(Parcel in) {
			super(in);
			state = in.readInt();
		}

		// Gives the creator access to the private constructor.
		SlidingPanel$SavedState(Parcel in, byte marker) {
			this(in);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The parent's state is written first, and the Parcel constructor reads the fields
			// back in the same order.
			super.writeToParcel(out, flags);
			out.writeInt(state);
		}

		public static final Creator CREATOR = new SavedStateCreator();
	}
