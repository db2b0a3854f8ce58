package com.welrevan.QuranYorubaAudioTranslation;

import android.os.AsyncTask;

/**
 * Runs a file delete off the main thread and hands the result back to the task on the main
 * thread.
 */
public class BackgroundTask extends AsyncTask<String, Void, Boolean>
{
    private final DeleteFileTask task;

    public BackgroundTask(DeleteFileTask task)
    {
        this.task = task;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // The execute arguments are ignored; the path comes from the task.
        return this.task.deleteFile();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // AsyncTask calls this on the main thread, and skips it if the task was cancelled.
        this.task.onDeleted(deleted);
    }
}
