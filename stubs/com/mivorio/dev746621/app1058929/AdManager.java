// Stand-in for the ad service: it shows no ads and leaves the ad layout empty.
package com.mivorio.dev746621.app1058929;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
