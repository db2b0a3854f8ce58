package com.welrevan.QuranYorubaAudioTranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes loader results for the service; a broadcast is acted on only if its filename matches the
 * load in progress, so stale replies are dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
            if(filename == null || !filename.equals(this.service.loadingFile) )
            {
                return;
            }

            this.service.cacheFile = filename;
            // The map in memory is replaced outright; items added since loading started are lost.
            this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUDIO_CACHE");

            if(filename.equals(this.service.pendingFile))
            {
                this.service.pendingFile = "";
            }

            // The newly loaded map has no callback until this line, so it is attached before
            // listeners hear LOADED.
            this.service.cache.setCallback( new LoadedCacheListener(this) );

            this.service.broadcastLoaded(filename);

            service.loading = false;
            service.loadingFile = "";
        }

        else if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
            if(filename == null || !filename.equals(service.loadingFile) )
            {
                return;
            }

            this.service.broadcastCancelled(filename);

            service.loading = false;
            service.loadingFile = "";
        }

        else if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
            if(filename == null || !filename.equals(service.loadingFile) )
            {
                return;
            }

            this.service.broadcastError();

            service.loading = false;
            service.loadingFile = "";
        }
    }
}
