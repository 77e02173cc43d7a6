package com.mivorio.dev746621.app1058929;

  final class Audio615365$16
      implements StreamInfoTask.Listener {
    final Audio615365 owner;
    final AudioItem item;

    Audio615365$16(Audio615365 audio615365, AudioItem audioitem) {
      owner = audio615365;
      item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata streammetadata) {
      owner.showTrackInfoDialog(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
      if (i == -3 || i == -1) {
        owner.lastErrorHtml = s;
      }
    }
  }
