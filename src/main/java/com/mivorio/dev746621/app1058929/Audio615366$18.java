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
      owner.pendingItem = null;
      owner.infoTask = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.infoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
  }
