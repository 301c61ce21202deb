/*
 * Calls LTA DataMall endpoints on a background AsyncTask with the account key header and delivers
 * the parsed JSONObject to the listener on the UI thread. Each get call starts its own task, so
 * several can run at once. They all report to the same listener, and nothing marks which request a
 * result answers. formatLTATrafficCamsDateTime reformats the camera timestamps from those feeds
 * for display.
 */
package sg.sytalor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sg.elviLix.R;

/**
 * Fetches LTA DataMall feeds off the UI thread and hands the JSON to the listener on the UI
 * thread. A failed fetch hands an empty object, which holds no "value" rows.
 */
public class GovServices {
    public interface OnEventListener {
        void onFinishRunningGovService(JSONObject res);
    }

    private static final String LTA_DATAMALL_URL = "https://datamall2.mytransport.sg/ltaodataservice/";

    private final Context context;
    private final OnEventListener listener;

    public GovServices(Context context, OnEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void getLotsAvailabilityFromLTA() {
        new LTATask().execute(LTA_DATAMALL_URL + "CarParkAvailabilityv2");
    }

    public void getTrafficImagesFromLTA() {
        new LTATask().execute(LTA_DATAMALL_URL + "Traffic-Imagesv2");
    }

    /**
     * The fetch time of a camera image as shown on its row; empty when it has none.
     */
    public String formatLTATrafficCamsDateTime(String dateTime) {
        // Null gives empty text rather than throwing.
        if (dateTime == null) {
            return "";
        }
        try {
            // The value is read as ISO local time and rewritten in 12-hour English form, so a time
            // part of 13:05:09 shows as 1:05:09 PM. DateFormat.parse(String) stops where the
            // pattern ends, so trailing text such as a zone offset is ignored.
            return new SimpleDateFormat("d MMM yyyy, h:mm:ss a", Locale.ENGLISH).format(
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(dateTime));
        } catch (ParseException e) {
            // Text that doesn't match the pattern is shown unchanged.
            return dateTime;
        }
    }

    /**
     * An inner, non-static class, so it reads the outer instance's context and listener.
     */
    private class LTATask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // The key is sent as the AccountKey header and is read from a string resource.
                connection.setRequestProperty("AccountKey", context.getString(R.string.lta_account_key));
                connection.setRequestProperty("accept", "application/json");
                try (InputStream in = connection.getInputStream()) {
                    return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (IOException | JSONException e) {
                Log.e("TEST", "Error fetching " + urls[0], e);
                // Network errors, HTTP error statuses and bad JSON all become an empty object. The
                // listener can tell failure from data only by the missing "value" key.
                return new JSONObject();
            }
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            listener.onFinishRunningGovService(res);
        }
    }
}
