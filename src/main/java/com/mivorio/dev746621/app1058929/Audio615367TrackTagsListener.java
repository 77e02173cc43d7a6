/*
 * Receives the tags for one item, then fills the owner's track-info fields from the item's title
 * and description and from the tags' artist, album and year. It then resets the scroll, clears the
 * pending item and task, closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev746621.app1058929;

final class Audio615367TrackTagsListener implements TrackTagsListener {


    /*
     * Member Fields
     */

    final Audio615367 owner;
    final AudioItem item;



    /*
     * Constructor
     */

    Audio615367TrackTagsListener(Audio615367 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }



    @Override
    public final void onTrackTags(TrackTags id3Tag) {
        owner.removeDialog(3);
        owner.trackInfoItem = null;
        owner.infoTitle = item.title;
        // With no tags, these three fields are set to empty strings, so values from an earlier
        // track never remain on the owner.
        if (id3Tag != null) {
            owner.infoArtist = id3Tag.artist;
            owner.infoAlbum = id3Tag.album;
            owner.infoYear = id3Tag.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.showDialog(2);
    }
}
