package com.mivorio.dev746621.app1058929;

  final class Audio615366$16
      implements StreamInfoTask.Listener {
    final Audio615366 owner;
    final AudioItem item;

    Audio615366$16(Audio615366 audio615366, AudioItem audioitem) {
      owner = audio615366;
      item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata streammetadata) {
      owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
      if (i == -3 || i == -1) {
        owner.lastBadHtml = s;
      }
    }
  }
