package com.mivorio.dev746621.app1058929;

import android.widget.Toast;

  final class Audio615366$19
      implements Runnable {
    final Audio615366 owner;

    Audio615366$19(Audio615366 audio615366) {
      owner = audio615366;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
  }
