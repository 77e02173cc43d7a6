/*
 * A Runnable that fills the owner's track-info fields for one item from its title and description
 * alone and blanks the artist, album, year and stream fields. It then resets the scroll, clears
 * the pending item and task, closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev746621.app1058929;

final class Audio615367ShowTrackInfoWithoutTags implements Runnable {


    /*
     * Member Fields
     */

    final Audio615367 owner;
    final AudioItem item;



    /*
     * Constructor
     */

    Audio615367ShowTrackInfoWithoutTags(Audio615367 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }



    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoItem = null;
        owner.trackInfoTask = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
