/*
 * A Runnable that closes Audio615365's track-info dialog and then shows a long toast saying the
 * track info could not be obtained.
 */
package com.mivorio.dev746621.app1058929;

import android.widget.Toast;

  final class Audio615365TrackInfoErrorToast
      implements Runnable {
    final Audio615365 owner;

    Audio615365TrackInfoErrorToast(Audio615365 owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      owner.removeDialog(Audio615365.TRACK_INFO_DIALOG);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
