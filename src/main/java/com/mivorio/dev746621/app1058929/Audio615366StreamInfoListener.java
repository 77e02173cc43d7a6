/*
 * Routes one item's stream-info result back to its Audio615366 screen: metadata shows the item's
 * track info, and two error codes store the failing URL on the screen.
 */
package com.mivorio.dev746621.app1058929;

  final class Audio615366StreamInfoListener
      implements StreamInfoTask.Listener {
    final Audio615366 owner;
    final AudioItem item;

    Audio615366StreamInfoListener(Audio615366 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
      owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
      // Only codes -3 and -1 record the URL in lastBadHtml; any other code is ignored.
      if (code == -3 || code == -1) {
        owner.lastBadHtml = url;
      }
    }
  }
