/*
 * Listener that shows a track's details once its tags arrive. It closes TRACK_INFO_DIALOG on
 * owner, copies artist, album and year from tags, or blanks them when tags is null, and takes
 * title and description from item. It then shows TRACK_INFO_RESULT_DIALOG.
 */
package com.mivorio.dev746621.app1058929;

  final class Audio615365TrackTagsListener
      implements TrackTagsListener {
    final Audio615365 owner;
    final AudioItem item;

    Audio615365TrackTagsListener(Audio615365 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackTags(TrackTags tags) {
      owner.removeDialog(Audio615365.TRACK_INFO_DIALOG);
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
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      // Every info field is filled in before showDialog is called, so anything that dialog reads
      // from owner is already set.
      owner.trackInfoTask = null;
      owner.showDialog(Audio615365.TRACK_INFO_RESULT_DIALOG);
    }
  }
