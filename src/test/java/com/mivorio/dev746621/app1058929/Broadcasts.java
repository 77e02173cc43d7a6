/*
 * Records local broadcasts for tests: a receiver on LocalBroadcastManager appends each matching
 * intent to a list that tests read, search and clear. Local broadcasts are delivered through the
 * main looper, so await keeps idling that looper and checking the list until the action appears or
 * ten seconds pass.
 */
package com.mivorio.dev746621.app1058929;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Records the local broadcasts of the given actions.
final class Broadcasts extends BroadcastReceiver {
    /**
     * Copy-on-write, so the test thread can iterate the list while the receiver adds to it.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    static Broadcasts listen(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    // Runs the main looper until a broadcast of the action has arrived.
    Intent await(String action) {
        // A ten-second wall-clock limit. Each pass sleeps 10 ms so that work on other threads can
        // post its broadcast.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = find(action);
            if (intent != null)
                return intent;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure below.
                break;
            }
        }
        // fail throws, so the return after it exists only to satisfy the compiler.
        fail("no broadcast " + action + "; got " + received);
        return null;
    }

    /**
     * Returns the earliest recorded intent with the action, or null if there is none.
     */
    Intent find(String action) {
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }
}
