package com.mivorio.dev746621.app1058929;

  final class Audio615366$18
      implements Runnable {
    final Audio615366 owner;
    final AudioItem item;

    Audio615366$18(Audio615366 audio615366, AudioItem audioitem) {
      owner = audio615366;
      item = audioitem;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      Audio615366.access$4900(owner);
      Audio615366.access$5200(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio615366.access$4700(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
  }
