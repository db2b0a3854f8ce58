package com.welrevan.QuranYorubaAudioTranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto item statuses; uris the current cache does not know are
 * ignored, including those from before a cache switch.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            String fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
            // This reads service.cache directly with no null check, so a broadcast that arrives
            // after onDestroy has set it to null would throw.
            if(fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri))
            {
                return;
            }

            String toPath = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TO_PATH");

            this.service.cache.setStatus(fromUri, ItemStatus.DOWNLOADING);
            this.service.broadcastDownloading(fromUri, toPath);
        }

        // This is a plain if rather than else-if; the actions are different, so at most one branch
        // still runs.
        if("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
            if(fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri))
            {
                return;
            }

            String toPath = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TO_PATH");

            // The downloaded flag is set before the status, so status listeners already see the
            // item as downloaded.
            this.service.cache.setDownloaded(fromUri, true);
            this.service.cache.setStatus(fromUri, ItemStatus.DOWNLOADED);
            boolean playInstantly = intent.getBooleanExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY", false);
            this.service.broadcastDownloaded(fromUri, toPath, playInstantly);
        }

        else if("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
            if(fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri))
            {
                return;
            }

            // No broadcast is sent for a cancel from here; listeners see it only through the
            // status change callback, if there is one.
            this.service.cache.setStatus(fromUri, ItemStatus.CANCELLED);
        }

        else if("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
            if(fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri))
            {
                return;
            }

            this.service.cache.setStatus(fromUri, ItemStatus.ERROR);

            String errorMessage = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.ERROR_MESSAGE");
            if(errorMessage != null && errorMessage.length() > 0)
            {
                this.service.broadcastErrorMessage(fromUri, errorMessage);
            }
            else
            {
                this.service.broadcastError();
            }
        }
    }
}
