package com.welrevan.QuranYorubaAudioTranslation;

import android.app.Service;
import android.os.Binder;

/**
 * Binder of an in-process service; clients take the service itself from it.
 */
public class ServiceBinder extends Binder
{
    private final Service service;

    public ServiceBinder(Service service)
    {
        this.service = service;
    }

    /**
     * Only works within one process; casting to the concrete service is up to the caller.
     */
    public Service getService()
    {
        return this.service;
    }
}
