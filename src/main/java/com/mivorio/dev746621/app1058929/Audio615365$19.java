package com.mivorio.dev746621.app1058929;

import android.widget.Toast;

  final class Audio615365$19
      implements Runnable {
    final Audio615365 owner;

    Audio615365$19(Audio615365 audio615365) {
      owner = audio615365;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
  }
