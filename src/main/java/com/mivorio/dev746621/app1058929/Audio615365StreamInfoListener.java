/*
 * Routes one item's stream-info result back to its Audio615365 screen: metadata opens the
 * track-info dialog for that item, and two error codes store the failing URL on the screen.
 */
package com.mivorio.dev746621.app1058929;

  final class Audio615365StreamInfoListener
      implements StreamInfoTask.Listener {
    final Audio615365 owner;
    final AudioItem item;

    Audio615365StreamInfoListener(Audio615365 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
      owner.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
      // Only codes -3 and -1 record the URL; any other code is ignored and nothing else happens.
      if (code == -3 || code == -1) {
        owner.lastErrorHtml = url;
      }
    }
  }
