/*
 * Broadcast receiver that accepts any delivered intent and does nothing, since onReceive is empty.
 */
package com.mivorio.dev746621.app1058929;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
