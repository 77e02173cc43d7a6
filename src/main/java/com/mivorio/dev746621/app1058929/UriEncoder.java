package com.mivorio.dev746621.app1058929;

import android.net.Uri;

import java.nio.charset.StandardCharsets;

// Percent-encodes the characters that a page left bare in a link, so that the app it goes to reads it whole.
final class UriEncoder {

    // The bits of encode's flags that name the parts to re-encode; its other bits name no part.
    static final int DATA = 8;      // the path, or what stands before the query
    static final int FRAGMENT = 16; // a '#' is part of the data (tel:*#06#), not the start of a fragment
    static final int QUERY = 32;

    /**
     * Reserved characters that keep their meaning and stay bare.
     */
    private static final String DELIMITERS = "!$&'()*+,;=:@/?";

    private UriEncoder() {
    }

    /**
     * With FRAGMENT | DATA, tel:*#06# becomes tel:*%2306%23.
     */
    static Uri encode(Uri uri, int flags) {
        String data = uri.getEncodedSchemeSpecificPart();
        String fragment = uri.getEncodedFragment();
        if ((flags & FRAGMENT) != 0 && fragment != null) {
            data += "%23" + fragment;
            fragment = null;
        }
        // The first '?' starts the query. It goes into tail and stays bare, being in DELIMITERS.
        int query = data.indexOf('?');
        String head = query < 0 ? data : data.substring(0, query);
        String tail = query < 0 ? "" : data.substring(query);
        if ((flags & DATA) != 0) {
            head = escape(head, DELIMITERS);
        }
        if ((flags & QUERY) != 0) {
            tail = escape(tail, DELIMITERS);
        }
        // The scheme-specific part keeps any //authority, so only the scheme and the fragment are
        // added back.
        return Uri.parse(uri.getScheme() + ":" + head + tail + (fragment == null ? "" : "#" + fragment));
    }

    static Uri escape(Uri uri) {
        // '#', '[' and ']' are kept as well, so a fragment and an IPv6 host survive.
        return Uri.parse(escape(uri.toString(), DELIMITERS + "#[]"));
    }

    // Keeps letters, digits, -._~, the given delimiters and the escapes already there.
    private static String escape(String s, String delimiters) {
        StringBuilder escaped = new StringBuilder();
        // This works on UTF-8 bytes. Bytes from 0x80 up never match the kept characters, so "é"
        // becomes "%C3%A9". A lone '%' is kept as it is.
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~%".indexOf(c) >= 0 || delimiters.indexOf(c) >= 0) {
                escaped.append(c);
            } else {
                escaped.append(String.format("%%%02X", b & 0xff));
            }
        }
        return escaped.toString();
    }
}
