/*
 * Saves run one at a time on the IntentService worker thread, so two saves handled here never
 * write the file at once. openFileOutput with MODE_PRIVATE replaces any earlier content of the
 * file. The filename is sent back in the reply, even when it is null.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given into a file in the app's files folder, then broadcasts SAVED,
 * or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUDIO_CACHE");

        boolean saved = false;
        if (filename != null && filename.length() > 0 && cache != null)
        {
            DataOutputStream out = null;
            try
            {
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                cache.write(out);
                // Closing here flushes the buffer, so a failure in the last write is caught as a
                // failed save. Setting out to null keeps the finally block from closing the stream
                // a second time.
                out.close();
                out = null;
                saved = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // This is reached only after an exception, and it still releases the file.
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException e)
                    {
                        // the write already failed; that is what gets reported
                    }
                }
            }
        }

        Intent resultIntent = new Intent();
        // A missing name, a missing map or any IOException all report ERROR.
        resultIntent.setAction(saved
                ? "com.welrevan.QuranYorubaAudioTranslation.AudioCacheSaver.broadcast.SAVED"
                : "com.welrevan.QuranYorubaAudioTranslation.AudioCacheSaver.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME", filename);

        this.sendBroadcast(resultIntent);
    }
}
