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
      Audio615365.access$4900(owner);
      Audio615365.access$5200(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio615365.access$4700(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
  }
