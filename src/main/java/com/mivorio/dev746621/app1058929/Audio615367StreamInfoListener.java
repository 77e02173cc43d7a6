/*
 * Forwards stream metadata for one item to the owner's showTrackInfo. Of the error codes, only -3
 * and -1 are handled, by storing the failing url in the owner's lastBadHtml, and any other code is
 * ignored.
 */
package com.mivorio.dev746621.app1058929;

final class Audio615367StreamInfoListener implements StreamInfoTask.Listener {


    /*
     * Member Fields
     */

    final Audio615367 owner;
    final AudioItem item;



    /*
     * Constructor
     */

    Audio615367StreamInfoListener(Audio615367 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }



    @Override
    public final void onStreamInfo(StreamMetadata metaData) {
        owner.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
        }
    }
}
