/*
 * Downloads a track in the background, parses its tags with TrackTags.read and hands the result to
 * the listener on the main thread. Any IOException, from opening the connection to reading the
 * body, gives the listener null, its sign of an unreadable file.
 */
package com.mivorio.dev746621.app1058929;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

// Reads the ID3 tags of a remote track.
final class RemoteInfoTask extends AsyncTask<String, Void, TrackTags> implements TrackInfoTask {
    private final TrackTagsListener listener;

    RemoteInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... urls) {
        try {
            // Only the first URL passed to execute is read.
            HttpURLConnection connection = DownloadHelper.openConnection(urls[0], null, null, 15000, 30000);
            try (InputStream in = connection.getInputStream()) {
                return TrackTags.read(in);
            } finally {
                // Runs after the stream is closed, whether parsing returned or threw.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTrackTags(tags);
    }
}
