package com.welrevan.QuranYorubaAudioTranslation;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a track that is not an asset can be read: a remote one must answer a GET without an
 * HTTP error, a local file or resource must give its first byte.
 */
public class FileLoader extends TrackLoader<String> {

    /**
     * Ten seconds each for connecting and for reading the answer, so a dead server fails the check
     * instead of holding the background task.
     */
    private static final int TIMEOUT_MS = 10000;

    private final PlayCallback callback;
    private final ContentResolver resolver;

    public FileLoader(PlayCallback callback) {
        super();
        this.callback = callback;
        this.resolver = callback.podcast.getContentResolver();
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // A missing or empty uri counts as unreadable, like every other null result here.
        if (uris == null || uris.length == 0 || uris[0] == null || uris[0].length() == 0) {
            return null;
        }
        String uri = uris[0];
        try {
            boolean readable;
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                readable = isReachable(uri);
            } else {
                // Plain paths become file: uris; file: and android.resource: uris open as they are.
                Uri source = uri.startsWith("/") ? Uri.fromFile(new File(uri)) : Uri.parse(uri);
                InputStream in = resolver.openInputStream(source);
                if (in == null) {
                    return null;
                }
                try {
                    // One byte is enough; an empty file counts as unreadable.
                    readable = in.read() != -1;
                } finally {
                    in.close();
                }
            }
            return readable ? ShoutcastInfo.empty() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isReachable(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Redirects and other 3xx answers count as reachable; 4xx and 5xx do not.
            return connection.getResponseCode() < 400;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    void onLoaded(ShoutcastInfo info) {
        callback.onLoaded();
    }

    @Override
    void onFailed() {
        callback.onFailed();
    }
}
