/*
 * Runnable that shows a track's details without tag data. It closes TRACK_INFO_DIALOG on owner,
 * clears the owner's pending item and task, sets title and description from item, blanks artist,
 * album, year and shoutcast, resets the scroll, and then shows TRACK_INFO_RESULT_DIALOG.
 */
package com.mivorio.dev746621.app1058929;

  final class Audio615365ShowTrackInfoWithoutTags
      implements Runnable {
    final Audio615365 owner;
    final AudioItem item;

    Audio615365ShowTrackInfoWithoutTags(Audio615365 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
      owner.removeDialog(Audio615365.TRACK_INFO_DIALOG);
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
      owner.showDialog(Audio615365.TRACK_INFO_RESULT_DIALOG);
    }
  }
