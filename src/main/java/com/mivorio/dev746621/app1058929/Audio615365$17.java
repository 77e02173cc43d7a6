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
      owner.pendingItem = null;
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
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.trackInfoTask = null;
      owner.showDialog(2);
    }
  }
