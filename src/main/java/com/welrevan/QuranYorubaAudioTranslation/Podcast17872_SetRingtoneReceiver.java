/*
 * Receives the two SetRingtoneService result broadcasts for the podcast activity and recognises
 * both actions, but takes no action on either.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17872_SetRingtoneReceiver extends BroadcastReceiver {

    final Podcast17872 podcast;

    public Podcast17872_SetRingtoneReceiver(Podcast17872 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
