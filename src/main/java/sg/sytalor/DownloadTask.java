/*
 * Fetches one URL's body as UTF-8 text on a background thread. Back on the UI thread it passes the
 * text to the listener, together with the mode given at construction, which lets one listener tell
 * several downloads apart.
 */
package sg.sytalor;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads the text at a URL off the UI thread and hands it, with this task's mode, to the
 * listener on the UI thread. The text is null when the download fails.
 */
public class DownloadTask extends AsyncTask<String, Void, String> {
    public interface OnEventListener {
        void onFinishDownloadTask(String result, int mode);
    }

    private final OnEventListener listener;
    private final int mode;

    public DownloadTask(OnEventListener listener, int mode) {
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only the first URL is read; any others are ignored.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("TEST", "Error downloading " + urls[0], e);
            // Every IOException, including a malformed URL or a dropped connection, ends as null,
            // so the listener must check the result before using it.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onFinishDownloadTask(result, mode);
    }
}
