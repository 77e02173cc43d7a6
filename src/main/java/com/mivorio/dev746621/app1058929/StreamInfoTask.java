/*
 * Fetches a live stream's SHOUTcast status page on a background thread and turns it into
 * StreamMetadata. doInBackground keeps the stream URL and an error code in fields, and
 * onPostExecute reads them on the main thread to report a failure. A failed lookup still ends in
 * onStreamInfo with the empty metadata. The listener therefore gets onError first, then a call it
 * can use to clear its display.
 */
package com.mivorio.dev746621.app1058929;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// Reads the status page (7.html) of a live stream's SHOUTcast server:
// "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
final class StreamInfoTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {

    interface Listener {
        void onStreamInfo(StreamMetadata metadata);

        // code: -1 the server has no such page or it can't be parsed, -2 the connection failed, -3 a bad URL.
        void onError(String url, int code);
    }

    private final Listener listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background writes
     * visible there.
     */
    private String url;
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String statusUrl;
        try {
            URL streamUrl = new URL(url);
            // Keeps the stream's protocol, host and port and replaces its path and query with
            // /7.html. A URL without a port keeps -1, which means the protocol's default port.
            statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").toString();
        } catch (MalformedURLException e) {
            errorCode = -3;
            return null;
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            // A SHOUTcast server sends the page, rather than the stream, to a browser.
            HttpURLConnection connection = DownloadHelper.openConnection(statusUrl, null, "Mozilla/5.0", 15000, 15000);
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1)
                    page.write(buffer, 0, n);
            } finally {
                connection.disconnect();
            }
        } catch (FileNotFoundException e) {
            errorCode = -1;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -2;
            return null;
        }
        // fromHtml drops the page's markup and leaves the comma list. The limit of 7 keeps commas
        // inside the song title: "5,1,12,100,9,128,Song, Part Two" gives the title "Song, Part
        // Two".
        String[] values = Html.fromHtml(new String(page.toByteArray())).toString().trim().split(",", 7);
        try {
            return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Reports the failure, then goes on with the shared empty metadata instead of null.
        if (metadata == null) {
            listener.onError(url, errorCode);
            metadata = StreamMetadata.empty();
        }
        listener.onStreamInfo(metadata);
    }
}
