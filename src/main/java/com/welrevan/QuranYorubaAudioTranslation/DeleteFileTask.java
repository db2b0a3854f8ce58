package com.welrevan.QuranYorubaAudioTranslation;

import java.io.File;

/**
 * Deletes one cached file and tells the service how it went: a deleted item becomes READY and
 * not downloaded, and DELETED is broadcast; otherwise an error message is broadcast.
 */
public class DeleteFileTask
{
    final AudioCacheService service;
    final String uri;
    final String filePath;

    public DeleteFileTask(AudioCacheService service, String uri, String filePath)
    {
        this.service = service;
        this.uri = uri;
        this.filePath = filePath;
    }

    /**
     * Runs on a worker thread.
     */
    boolean deleteFile()
    {
        // A missing file also returns false and is reported as an error.
        return new File(this.filePath).delete();
    }

    /**
     * Runs on the main thread.
     */
    void onDeleted(boolean deleted)
    {
        if (deleted)
        {
            // The cache state is updated before DELETED goes out, so listeners that query the
            // service see READY.
            this.service.setDownloaded(this.uri, false);
            this.service.setStatus(this.uri, ItemStatus.READY);
            this.service.broadcastDeleted(this.uri, this.filePath);
        }
        else
        {
            this.service.broadcastErrorMessage(this.uri, this.service.getString(R.string.error_file_not_deleted, this.filePath));
        }
    }
}
