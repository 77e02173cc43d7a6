/*
 * Listener that shows a track's details once its tags arrive. It closes DIALOG_TRACK_INFO_PROGRESS
 * on owner, copies artist, album and year from tags, or blanks them when tags is null, and takes
 * title and description from item. It then shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev746621.app1058929;

  final class Audio615366TrackTagsListener
      implements TrackTagsListener {
    final Audio615366 owner;
    final AudioItem item;

    Audio615366TrackTagsListener(Audio615366 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackTags(TrackTags tags) {
      owner.removeDialog(Audio615366.DIALOG_TRACK_INFO_PROGRESS);
      owner.pendingItem = null;
      owner.trackInfoTitle = item.title;
      if (tags != null) {
        owner.trackInfoArtist = tags.artist;
        owner.trackInfoAlbum = tags.album;
        owner.trackInfoYear = tags.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.infoScrollY = 0;
      owner.showingTrackInfo = true;
      // Every info field is filled in before showDialog is called, so anything that dialog reads
      // from owner is already set.
      owner.infoTask = null;
      owner.showDialog(Audio615366.DIALOG_TRACK_INFO);
    }
  }
