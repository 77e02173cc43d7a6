package com.mivorio.dev746621.app1058929;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class IntentHelper {

    // The page that a screen opens with, under its asset folder.
    static final String NAVIGATION_PAGE = "com.mivorio.dev746621.app1058929.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    static void openExternal(Context context, String url) {
        // Throws ActivityNotFoundException when nothing on the device handles the URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // An SMS intent to the link's number (sms:<number>?body=<text>), sent under the given scheme.
    static Intent buildIntent(Uri uri, String scheme) {
        // The encoded form keeps %-escapes, so a '?' or '&' inside the body text does not split
        // it; e.g. "555?body=Hi%20there" gives number "555" and body "Hi there".
        String data = uri.getEncodedSchemeSpecificPart();
        int query = data.indexOf('?');
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + (query < 0 ? data : data.substring(0, query))));
        if (query >= 0) {
            for (String parameter : data.substring(query + 1).split("&")) {
                if (parameter.startsWith("body=")) {
                    // 5 is the length of "body=".
                    intent.putExtra("sms_body", Uri.decode(parameter.substring(5)));
                }
            }
        }
        return intent;
    }

    // Opens the screen that a mivorio://<screen>/<page> link names, on that page.
    static boolean openAppLink(MivorioActivity activity, Uri uri) {
        for (String className : activity.getActivityClasses()) {
            // Compares the host with the simple class name, ignoring case: host "mainactivity"
            // matches "...MainActivity".
            if (className.substring(className.lastIndexOf('.') + 1).equalsIgnoreCase(uri.getHost())) {
                try {
                    activity.startActivity(new Intent().setClassName(activity, className).putExtra(NAVIGATION_PAGE, uri.getPath()));
                    return true;
                } catch (ActivityNotFoundException e) {
                    // The first matching class ends the search, even when it can't be started.
                    return false;
                }
            }
        }
        return false;
    }
}
