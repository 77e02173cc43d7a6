/*
 * Reads a track's tags on a background thread and hands them to the listener on the main thread:
 * doInBackground parses the asset stream and onPostExecute delivers the result.
 */
package com.mivorio.dev746621.app1058929;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

// Reads the ID3 tags of an asset track.
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackTags> implements TrackInfoTask {
    private final TrackTagsListener listener;

    AssetInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, and try-with-resources closes the stream even when
        // parsing fails.
        try (InputStream in = descriptors[0].createInputStream()) {
            return TrackTags.read(in);
        } catch (IOException e) {
            e.printStackTrace();
            // The listener then receives null instead of tags.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTrackTags(tags);
    }
}
