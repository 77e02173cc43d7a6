package com.mivorio.dev746621.app1058929;

/**
 * RemoteInfoTask calls this from onPostExecute, on the main thread.
 */
interface TrackTagsListener {
    // tags is null when the file could not be read.
    void onTrackTags(TrackTags tags);
}
