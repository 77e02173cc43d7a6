package com.mivorio.dev746621.app1058929;

final class Audio615367Closure17 implements Id3TagListener {


    /*
     * Member Fields
     */

    final Audio615367 owner;
    final AudioItem item;



    /*
     * Constructor
     */

    Audio615367Closure17(Audio615367 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }



    @Override
    public final void onId3TagRead(Id3Tag id3Tag) {
        owner.removeDialog(3);
        Audio615367.access$4900(owner);
        owner.trackInfoTitle = item.title;
        if (id3Tag != null) {
            owner.trackInfoArtist = id3Tag.artist;
            owner.trackInfoAlbum = id3Tag.album;
            owner.trackInfoYear = id3Tag.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio615367.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio615367.access$5200(owner);
        owner.showDialog(2);
    }
}
