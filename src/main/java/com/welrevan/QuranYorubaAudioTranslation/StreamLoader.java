/*
 * Takes a stream uri, builds the status page URL from its scheme, host and port, reads a bounded
 * body with timeouts and hands it to ShoutcastInfo.parse. A null result stands for any failure.
 * onLoaded and onFailed only forward to the StreamCallback.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (scheme://host:port/7.html) of a live stream and parses it.
 */
public class StreamLoader extends TrackLoader<String> {

    /**
     * Shoutcast servers answer 7.html with the page only for browser-like agents.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    private static final int TIMEOUT_MS = 10000;
    /**
     * The page is one short line; reading stops here in case the server sends the stream instead.
     */
    private static final int MAX_CHARS = 4096;

    private final StreamCallback callback;

    public StreamLoader(StreamCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uris[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // An HTTP error status is treated like an unreadable page.
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder body = new StringBuilder();
            try {
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so the body can reach 4095 + 1024 = 5119
                // chars; a cancel stops reading and parses what has arrived.
                while (!isCancelled() && body.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            return ShoutcastInfo.parse(body.toString());
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, including the early return on an error status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    void onLoaded(ShoutcastInfo info) {
        callback.onLoaded(info);
    }

    @Override
    void onFailed() {
        callback.onFailed();
    }
}
