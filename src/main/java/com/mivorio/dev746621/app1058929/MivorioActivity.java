/*
 * Base screen that runs a fixed creation sequence: layout, then title, then ads when the subclass
 * allows them, and colours once creation has finished. Its options menu lists the other screens
 * named by getActivityClasses(). Each of those items carries an explicit Intent, which
 * onOptionsItemSelected starts.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class MivorioActivity extends AppCompatActivity {

    public static class AdGate {
        // The ad network of a screen; "none" means no ads.
        public boolean shouldShowAds(Activity activity, String network) {
            // Any network value other than "none", including null, means ads are shown.
            return !"none".equals(network);
        }
    }

    protected abstract void setContentLayout();

    protected abstract String getActivityTitle();

    protected abstract String getActivityType();

    public abstract String[] getActivityClasses();

    protected abstract boolean shouldShowAds();

    // -1 for a colour that is not given.
    protected void applyColors(int controlColor, int themeColor) {
    }

    public void loadAds() {
    }

    protected void setActivityTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        if (shouldShowAds()) {
            loadAds();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has finished, with neither colour given.
        applyColors(-1, -1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return populateOptionsMenu(getMenuInflater(), menu);
    }

    // Adds an item for each other screen of the app.
    public boolean populateOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            // The current screen is skipped by comparing full class names. The same index i goes
            // to ActivityTitles.get, so each title lines up with its class.
            if (!classes[i].equals(getClass().getName())) {
                menu.add(ActivityTitles.get(this, i)).setIntent(new Intent().setClassName(this, classes[i]));
            }
        }
        // The return value of the super call decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that carry an Intent, such as the screen items added above, open that screen; all
        // other items go to the default handling.
        if (item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
