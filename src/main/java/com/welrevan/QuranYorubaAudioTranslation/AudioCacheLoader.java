/*
 * Each request runs on the IntentService worker thread, one after another. The filename extra
 * names a file in the app's private files folder, and the same name is put back into the reply so
 * a receiver can tell which file the broadcast is about.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map that AudioCacheSaver wrote and broadcasts LOADED with it. A file that does
 * not exist yet loads as an empty map; a file that cannot be read is an ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // A null or empty name skips the read and leaves cache null, so the reply is ERROR.
        String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");

        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0)
        {
            DataInputStream in = null;
            try
            {
                in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                // read() throws IOException on a negative count, an unknown status or bytes after
                // the last entry; each of those leaves cache null.
                cache = AudioCacheMap.read(in);
            }
            catch (FileNotFoundException e)
            {
                cache = new AudioCacheMap();
            }
            catch (IOException e)
            {
                // Any IOException other than a missing file, including a malformed file, leaves
                // cache null, so ERROR is sent.
                e.printStackTrace();
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        // nothing was written, so there is nothing to lose
                    }
                }
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME", filename);
        if (cache != null)
        {
            resultIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCacheLoader.broadcast.LOADED");
            resultIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUDIO_CACHE", cache);
        }
        else
        {
            resultIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCacheLoader.broadcast.ERROR");
        }

        // Every non-null intent ends with exactly one broadcast, whether the read worked or not,
        // so a waiting caller always hears back.
        this.sendBroadcast(resultIntent);
    }
}
