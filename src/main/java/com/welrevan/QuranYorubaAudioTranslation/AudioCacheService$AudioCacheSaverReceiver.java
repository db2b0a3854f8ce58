package com.welrevan.QuranYorubaAudioTranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes a save and then loads any pending file. This runs whether the save succeeded, was
 * cancelled or failed, so a failed save still switches to the new cache.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
            if(filename == null || !filename.equals(this.service.savingFile) )
            {
                return;
            }

            this.service.broadcastSaved(filename);

            this.service.saving = false;
            this.service.savingFile = "";

            // The busy fields are cleared before loadCache is called, so a load of the same name
            // is not blocked by leftover state.
            if( this.service.pendingFile != null && this.service.pendingFile.length() > 0 )
            {
                this.service.loadCache(this.service.pendingFile);
                this.service.pendingFile = "";
            }
        }

        else if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
            if(filename == null || !filename.equals(service.savingFile) )
            {
                return;
            }

            this.service.broadcastCancelled(filename);

            this.service.saving = false;
            this.service.savingFile = "";

            if( this.service.pendingFile != null && this.service.pendingFile.length() > 0 )
            {
                this.service.loadCache(this.service.pendingFile);
                this.service.pendingFile = "";
            }
        }

        else if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
            if(filename == null || !filename.equals(service.savingFile) )
            {
                return;
            }

            this.service.broadcastError();

            this.service.saving = false;
            this.service.savingFile = "";

            if( this.service.pendingFile != null && this.service.pendingFile.length() > 0 )
            {
                this.service.loadCache(this.service.pendingFile);
                this.service.pendingFile = "";
            }
        }
    }
}
