package com.mivorio.dev746621.app1058929;

  final class Audio615365$18
      implements Runnable {
    final Audio615365 owner;
    final AudioItem item;

    Audio615365$18(Audio615365 audio615365, AudioItem audioitem) {
      owner = audio615365;
      item = audioitem;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.pendingItem = null;
      owner.trackInfoTask = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
  }
