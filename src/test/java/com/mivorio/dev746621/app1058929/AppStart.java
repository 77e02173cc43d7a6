/*
 * Boots the app under Robolectric the way a launcher would and prints what its first screen shows.
 * start finds the launcher activity through the package manager, builds and sets it up with the
 * ServiceHost from host, then collects each visible text and image button with shown. The lines
 * are printed and checked for the empty player and two playlist rows before the activity and
 * services are torn down. The audio screen tests reuse host for their own setup.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

// The app's start: Robolectric plays the Android host. Opens the manifest's launcher screen, with the
// services it binds and starts run by ServiceHost, and prints what the screen shows.
// Run: mvn -q test -Dtest=AppStart
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Package prefix of the services' start actions.
     */
    private static final String PREFIX = "com.mivorio.dev746621.app1058929.";

    // The host of the audio screens: their playback and cache services bindable.
    static ServiceHost host(Application app) {
        ServiceHost host = new ServiceHost(app);
        host.bindable(AudioService.class, new Intent(PREFIX + "audio.action.START", null, app, AudioService.class));
        host.bindable(AudioCacheService.class, new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class));
        return host;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = host(app);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity in this package that answers MAIN with the LAUNCHER category.
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.name).asSubclass(Activity.class), main.setClassName(app, launcher.name)).setup();
        host.await(() -> true);

        Activity screen = controller.get();
        List<String> shown = new ArrayList<>();
        shown(screen.findViewById(android.R.id.content), shown);
        System.out.println(screen.getTitle());
        for (String line : shown)
            System.out.println("  " + line);

        // The screen starts with no track chosen and lists at least the two named rows.
        assertTrue(shown.contains("track_title: No track"));
        assertTrue(shown.contains("row_title: First Light") && shown.contains("row_title: Night Train"));
        // The activity is closed before the host's services are destroyed.
        controller.pause().stop().destroy();
        host.destroyAll();
    }

    // Each visible text and button, by its view id, in layout order.
    private static void shown(View view, List<String> shown) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (!view.isShown())
            return;
        // Views without an id are listed with an empty name, as ": text".
        String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
        // TextView is checked first, so a Button, being a TextView, is listed by its text and not
        // as a button.
        if (view instanceof TextView)
            shown.add(id + ": " + ((TextView) view).getText());
        else if (view instanceof ImageButton)
            shown.add(id + " (button)");
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shown(((ViewGroup) view).getChildAt(i), shown);
    }
}
