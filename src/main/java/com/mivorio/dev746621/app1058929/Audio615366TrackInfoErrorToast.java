/*
 * A Runnable that removes Audio615366's track-info progress dialog and then shows a long toast
 * saying the track info could not be obtained.
 */
package com.mivorio.dev746621.app1058929;

import android.widget.Toast;

  final class Audio615366TrackInfoErrorToast
      implements Runnable {
    final Audio615366 owner;

    Audio615366TrackInfoErrorToast(Audio615366 owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      owner.removeDialog(Audio615366.DIALOG_TRACK_INFO_PROGRESS);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
