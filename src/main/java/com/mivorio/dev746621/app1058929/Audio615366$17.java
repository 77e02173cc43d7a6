package com.mivorio.dev746621.app1058929;

  final class Audio615366$17
      implements TrackTagsListener {
    final Audio615366 owner;
    final AudioItem item;

    Audio615366$17(Audio615366 audio615366, AudioItem audioitem) {
      owner = audio615366;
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
      owner.infoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.infoTask = null;
      owner.showDialog(2);
    }
  }
