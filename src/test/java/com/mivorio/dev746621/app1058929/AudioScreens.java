/*
 * Shared helpers for the audio screen tests. A subclass's setup fills the host, services,
 * controller and screen fields; the helpers then find rows by adapter position, click controls and
 * context-menu items, read texts and build the options menu on that screen. Several helpers end
 * with an await on a condition that is already true, so the work posted by a click has run before
 * the caller checks.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// What the tests of the three audio screens do on a screen: its rows, controls and menus.
abstract class AudioScreens<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceHost host;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<A> controller;
    A screen;

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by the given number of milliseconds and runs the tasks that
     * fall due in that span.
     */
    static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A view holder exists only for a row that has been laid out; for any other position this
     * throws on null.
     */
    View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.await(() -> true);
    }

    void play(int index) {
        row(index).performClick();
        // The click starts playback asynchronously, so the helper waits until the service is
        // playing and the playlist points at the clicked row.
        assertTrue(host.await(() -> audio.isPlaying() && index == audio.getPlaylist().getCurrentIndex()));
    }

    // Long-presses the row: the titles of the context menu that opens.
    List<String> contextMenu(int index) {
        row(index).performLongClick();
        // The context menu is shown as a list dialog, so its items are read as MenuItems from the
        // latest alert dialog's adapter.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        return titles;
    }

    void select(int index, String title) {
        List<String> titles = contextMenu(index);
        // On failure, the message lists the menu titles that were offered.
        assertTrue(titles.toString(), titles.contains(title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(title));
        host.await(() -> true);
    }

    Menu optionsMenu() {
        // A fresh menu filled by the screen's own create and prepare callbacks, so its checked
        // items are the ones the screen sets on preparation.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    String shared() {
        // Expects the next started activity to be a send intent and returns its text.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
