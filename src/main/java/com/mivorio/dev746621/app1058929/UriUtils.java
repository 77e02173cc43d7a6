package com.mivorio.dev746621.app1058929;

import android.net.Uri;

final class UriUtils {

    private static final int DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    // A link to a screen of the app: mivorio://<screen>/<page>
    static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    static String getDisplayUrl(Uri uri) {
        // Every escape is decoded; the result is for display only.
        return Uri.decode(uri.toString());
    }

    // Pages also write tel://<number>; the dialer reads tel:<number>.
    static Uri toDialUri(Uri uri) {
        return Uri.parse(uri.toString().replaceFirst("^tel://", "tel:"));
    }

    static boolean isLocalContent(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    static String trimForDisplay(String url) {
        // A 70-character URL becomes its first 59 characters plus "…", 60 in all.
        return url.length() > DISPLAY_LENGTH ? url.substring(0, DISPLAY_LENGTH - 1) + "\u2026" : url;
    }
}
