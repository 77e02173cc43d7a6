package com.mivorio.dev746621.app1058929;

  final class Audio615365$17
      implements TrackTagsListener {
    final Audio615365 owner;
    final AudioItem item;

    Audio615365$17(Audio615365 audio615365, AudioItem audioitem) {
      owner = audio615365;
      item = audioitem;
    }

    @Override
    public final void onTrackTags(TrackTags tags) {
      owner.removeDialog(3);
      Audio615365.access$4900(owner);
      owner.trackInfoTitle = item.title;
      if (tags != null) {
        owner.trackInfoArtist = tags.artist;
        owner.trackInfoAlbum = tags.album;
        owner.trackInfoYear = tags.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio615365.access$4700(owner);
      owner.showingTrackInfo = true;
      Audio615365.access$5200(owner);
      owner.showDialog(2);
    }
  }
