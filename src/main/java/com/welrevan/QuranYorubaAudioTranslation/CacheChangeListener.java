package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Passes status changes of the service's cache on as STATUS_CHANGE broadcasts.
 */
public class CacheChangeListener implements CacheListener
{
    final AudioCacheService service;

    public CacheChangeListener(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, ItemStatus status)
    {
        // uri and status are passed on unchanged; the service builds the broadcast.
        this.service.broadcastStatusChange(uri, status);
    }
}
