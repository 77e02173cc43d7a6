package com.mivorio.dev746621.app1058929;

final class Audio615367Closure18 implements Runnable {


    /*
     * Member Fields
     */

    final Audio615367 owner;
    final AudioItem item;



    /*
     * Constructor
     */

    Audio615367Closure18(Audio615367 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }



    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio615367.access$4900(owner);
        Audio615367.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio615367.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
