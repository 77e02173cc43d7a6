/*
 * Runnable that shows a track's details without tag data. It closes DIALOG_TRACK_INFO_PROGRESS on
 * owner, clears the owner's pending item and infoTask, sets title and description from item,
 * blanks artist, album, year and shoutcast, resets infoScrollY, and then shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev746621.app1058929;

  final class Audio615366ShowTrackInfoWithoutTags
      implements Runnable {
    final Audio615366 owner;
    final AudioItem item;

    Audio615366ShowTrackInfoWithoutTags(Audio615366 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
      owner.removeDialog(Audio615366.DIALOG_TRACK_INFO_PROGRESS);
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
      owner.showDialog(Audio615366.DIALOG_TRACK_INFO);
    }
  }
