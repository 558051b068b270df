/*
 * Sends one blocking HTTP POST with a 15 second connect timeout and a 10 second read timeout, and
 * ignores the body of the reply.
 */
package com.a.a.a.cdn;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StatsReporter {
    /** POSTs the JSON body to the URL; a failure is printed and dropped. */
    public static void send(String url, String body) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);
            OutputStream out = urlConnection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Asking for the response code makes the call wait until the server answers, so the
            // post has been delivered by the time send returns.
            urlConnection.getResponseCode();
            urlConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
