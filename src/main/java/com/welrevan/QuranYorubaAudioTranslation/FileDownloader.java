package com.welrevan.QuranYorubaAudioTranslation;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI with an HTTP GET into TO_PATH, one download at a time. The body goes to
 * TO_PATH + ".part" first and is renamed when complete, so TO_PATH only ever holds a whole file.
 * Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as broadcasts.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.welrevan.QuranYorubaAudioTranslation.FileDownloader.action.CANCEL";
    /**
     * A name is appended, as in ".broadcast.PROGRESS".
     */
    private static final String BROADCAST = "com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.";
    private static final String EXTRA = "com.welrevan.QuranYorubaAudioTranslation.extra.";

    /**
     * Uri whose transfer should stop; set on the main thread, read by the worker between reads.
     */
    private volatile String cancelUri;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the transfer
        // that onHandleIntent is busy with.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // There is one slot, so a second CANCEL replaces the first before the worker sees it.
            this.cancelUri = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        // The CANCEL is queued as well, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL was already handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
        // This may be null, and then no type is refused.
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
        {
            broadcastError(fromUri, toPath, getString(R.string.error_unable_to_start_download));
            return;
        }

        // A cancel that came while this transfer waited in the queue stops it before it starts.
        if (fromUri.equals(this.cancelUri))
        {
            // Cleared so that a later request for the same uri is not cancelled too.
            this.cancelUri = null;
            sendBroadcast(newBroadcast("CANCELLED", fromUri, toPath));
            return;
        }

        File target = new File(toPath);
        // With overwrite off, an existing file counts as done and no request is made.
        if (!overwrite && target.exists())
        {
            // Only a complete download is ever renamed to toPath, so the file there is whole.
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        // For example, "/x/001.mp3" is written as "/x/001.mp3.part".
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s per read; a timeout throws an IOException, handled below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0)
            {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode >= 400)
            {
                String reason = connection.getResponseMessage();
                // getResponseMessage may return null; an empty reason is used then.
                broadcastError(fromUri, toPath, getString(R.string.error_download_http, responseCode, reason != null ? reason : ""));
                return;
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableTypes != null)
            {
                // For example, "audio/mpeg; charset=x" becomes "audio/mpeg", compared ignoring
                // case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableTypes)
                {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                    {
                        broadcastError(fromUri, toPath, getString(R.string.error_download_type, mimeType));
                        return;
                    }
                }
            }

            // 0 tells the listeners that the size is unknown.
            long totalBytes = Math.max(0, connection.getContentLength());

            // DOWNLOADING is sent only after the status and type checks pass.
            sendBroadcast(newBroadcast("DOWNLOADING", fromUri, toPath));

            File folder = partFile.getParentFile();
            if (folder != null)
            {
                // The mkdirs result is not checked; a missing folder shows up as an IOException
                // from the stream.
                folder.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);

            // Cancel is checked once per read, so a stalled read can delay it up to the 30 s read
            // timeout.
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long lastReport = 0;
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                // Checked before writing, so no data arrives after a cancel.
                if (fromUri.equals(this.cancelUri))
                {
                    this.cancelUri = null;
                    // Closed before delete, so the partial file is not left open.
                    out.close();
                    out = null;
                    partFile.delete();
                    sendBroadcast(newBroadcast("CANCELLED", fromUri, toPath));
                    return;
                }

                out.write(buffer, 0, count);
                progressBytes += count;

                // At most four progress reports a second.
                long now = System.currentTimeMillis();
                // lastReport starts at 0, so the first chunk always reports; the last bytes may go
                // unreported before DOWNLOADED.
                if (now - lastReport >= 250)
                {
                    lastReport = now;
                    Intent progressIntent = newBroadcast("PROGRESS", fromUri, toPath);
                    progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                    progressIntent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                    sendBroadcast(progressIntent);
                }
            }
            out.close();
            out = null;

            // With overwrite on, the old copy is removed here; toPath then stays absent until the
            // rename.
            target.delete();
            if (!partFile.renameTo(target))
            {
                // The partial file is not kept after a failed rename.
                partFile.delete();
                broadcastError(fromUri, toPath, getString(R.string.error_unable_to_access_cache));
                return;
            }

            broadcastDownloaded(fromUri, toPath, autoplay);
        }
        catch (IOException e)
        {
            // The open stream, if any, is closed below; removing the name first is fine on Linux.
            partFile.delete();
            // Some exceptions have no message; toString at least gives the type.
            broadcastError(fromUri, toPath, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // the result is already decided
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // the result is already decided
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(String name, String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST + name);
        // The same DEFAULT category rule applies as for the audio service's broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        return intent;
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        Intent intent = newBroadcast("DOWNLOADED", fromUri, toPath);
        // AUTOPLAY is returned as it was given, and the receiver decides whether to play.
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String toPath, String message)
    {
        Intent intent = newBroadcast("ERROR", fromUri, toPath);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
