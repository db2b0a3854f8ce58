package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Passes status changes of a freshly loaded cache on as STATUS_CHANGE broadcasts of the service
 * that loaded it.
 */
public class LoadedCacheListener implements CacheListener
{
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, ItemStatus status)
    {
        // Every change, for any uri, goes out through the service that owns the receiver.
        this.receiver.service.broadcastStatusChange(uri, status);
    }
}
