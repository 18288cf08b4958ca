package com.soldario.announcermobilelegendsmp3;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's server for its status (listeners, bitrate, current song) off the main
 * thread. Execute it with the stream's address.
 */
public class StreamStatusTask extends LoadTask<String, LoadResult> {

    /** The lookup failed. */
    static final int ERROR_FAILED = -1;
    /** The lookup was cancelled. */
    static final int ERROR_CANCELLED = -3;

    /**
     * Called on the main thread. After a failure onError comes first, then onResult with
     * LoadResult.empty(); a cancelled lookup only calls onError.
     */
    public interface Callback {
        void onResult(LoadResult result);

        void onError(String url, int code);
    }

    private final Callback callback;
    private String url;

    public StreamStatusTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        // Kept so the callbacks on the main thread can report which stream failed; only the first
        // argument is used.
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 s each for connecting and for reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder html = new StringBuilder();
                String line;
                // Lines are joined without separators.
                while ((line = reader.readLine()) != null)
                    html.append(line);
                return LoadResult.parse(html.toString());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including a malformed address, returns null, which onPostExecute
            // reports as ERROR_FAILED.
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(url, ERROR_FAILED);
            callback.onResult(LoadResult.empty());
        }
    }

    @Override
    protected void onCancelled(LoadResult result) {
        // Runs instead of onPostExecute, so a cancelled lookup never reaches onResult.
        callback.onError(url, ERROR_CANCELLED);
    }
}
