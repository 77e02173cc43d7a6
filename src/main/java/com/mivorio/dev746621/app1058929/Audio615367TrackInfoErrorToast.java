/*
 * A Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the owner as the toast's context.
 */
package com.mivorio.dev746621.app1058929;

import android.widget.Toast;

final class Audio615367TrackInfoErrorToast implements Runnable {


    /*
     * Member Fields
     */

    final Audio615367 owner;



    /*
     * Constructor
     */

    Audio615367TrackInfoErrorToast(Audio615367 owner) {
        this.owner = owner;
    }



    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
