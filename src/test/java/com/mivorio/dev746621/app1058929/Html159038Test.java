/*
 * Tests the Html159038 web screen through the shadow of its WebView: the start URL, how each link
 * of its bundled index page is routed, app links, dial numbers, toasts when no app can open a
 * link, refresh and Back, retry after a load error, geolocation refusal and the options menu. Each
 * test builds the activity with setup(), which takes it through create, start and resume, and
 * keeps it in the activity field. It then calls the WebViewClient or WebChromeClient the screen
 * installed directly, reading started intents, toasts and dialogs from Robolectric's shadows.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Html159038Test {
    /**
     * Pages are loaded from the Html159038 folder of the assets.
     */
    private static final String ROOT = "file:///android_asset/Html159038";
    private static final String PREFIX = "com.mivorio.dev746621.app1058929.";

    private Html159038 activity;

    private WebView open(Intent intent) {
        // The activity is kept because the helpers read started intents from it.
        activity = Robolectric.buildActivity(Html159038.class, intent).setup().get();
        return activity.webView;
    }

    private WebView open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), Html159038.class));
    }

    /**
     * Returns the client's answer: true means the screen handled the link itself instead of
     * letting the WebView load it.
     */
    private boolean click(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Reads the raw index.html asset and collects every double-quoted href in page order.
     */
    private List<String> pageLinks() throws Exception {
        try (InputStream in = activity.getAssets().open("Html159038/index.html")) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token.
            Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(new Scanner(in).useDelimiter("\\A").next());
            List<String> links = new ArrayList<>();
            while (href.find()) {
                links.add(href.group(1));
            }
            return links;
        }
    }

    @Test
    public void opensOnTheContentPageOrOnTheNavigationPage() {
        assertEquals(ROOT + "/index.html", shadowOf(open()).getLastLoadedUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html159038.class);
        // The NAVIGATION_PAGE path is appended to the asset root.
        intent.putExtra(PREFIX + "NAVIGATION_PAGE", "/about.html");
        assertEquals(ROOT + "/about.html", shadowOf(open(intent)).getLastLoadedUrl());
    }

    @Test
    public void eachLinkOfThePageGoesWhereItsKindSays() throws Exception {
        WebView webView = open();
        List<String> links = pageLinks();
        assertEquals(7, links.size());
        for (String link : links) {
            boolean handled = click(webView, link);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The scheme is the text before the first colon, so "tel:+1..." gives "tel".
            String scheme = link.substring(0, link.indexOf(':'));
            switch (scheme) {
                // Plain web links are left to the WebView: not overridden, and nothing is started.
                case "http":
                    assertFalse(handled);
                    assertNull(started);
                    break;
                case "tel":
                    assertEquals(Intent.ACTION_DIAL, started.getAction());
                    assertEquals("+15551234567", started.getData().getSchemeSpecificPart());
                    break;
                case "sms":
                    assertEquals(Intent.ACTION_SENDTO, started.getAction());
                    // The data holds only the scheme and number, while the message text travels in
                    // the sms_body extra.
                    assertEquals("sms:+15551234567", started.getDataString());
                    assertEquals("Hello from the app", started.getStringExtra("sms_body"));
                    break;
                case "mivorio":
                    // An app link starts the screen it names.
                    assertEquals(PREFIX + "Audio615365", started.getComponent().getClassName());
                    break;
                default:
                    // Every other kind is opened with ACTION_VIEW on the link exactly as written.
                    assertEquals(link, Intent.ACTION_VIEW, started.getAction());
                    assertEquals(link, started.getDataString());
            }
            // Every link except http is handled by the screen.
            assertEquals(!scheme.equals("http"), handled);
        }
    }

    @Test
    public void anAppLinkOpensItsScreenOnItsPath() {
        click(open(), "mivorio://Html159038/index.html");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent is fed to a fresh Html159038, which loads the link's path under the
        // asset root.
        assertEquals(ROOT + "/index.html", shadowOf(open(started)).getLastLoadedUrl());
    }

    @Test
    public void dialLinksKeepTheWholeNumber() {
        WebView webView = open();
        click(webView, "tel:*#06#");
        // In a URI a # starts the fragment, so this checks that the whole number, hashes included,
        // reaches the dialer.
        assertEquals("*#06#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
        click(webView, "tel://+15551234567");
        assertEquals("tel:+15551234567", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNoAppForALinkTheUserSeesWhy() throws Exception {
        WebView webView = open();
        // With this set, starting an activity that nothing resolves throws, and the screen must
        // answer with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[] expected = {"No dialer is available", "No email clients are configured",
                "No app found to open the map location", "No app found to open the market link",
                "No app found to open the link"};
        int i = 0;
        // The expected toasts follow the order of the non-web, non-app links in the page.
        for (String link : pageLinks()) {
            if (link.startsWith("http") || link.startsWith("mivorio")) {
                continue;
            }
            assertTrue(click(webView, link));
            assertEquals(link, expected[i++], ShadowToast.getTextOfLatestToast());
        }
        // An app link to a screen that does not exist is still handled, and it reports the
        // failure.
        assertTrue(click(webView, "mivorio://Nowhere/index.html"));
        assertEquals("Failed to open mivorio://Nowhere/index.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsTheCurrentPageAndBackGoesBack() {
        WebView webView = open();
        // Fakes a history of two entries with example.com as the page the screen saw start.
        shadowOf(webView).pushEntryToHistory(ROOT + "/index.html");
        shadowOf(webView).pushEntryToHistory("http://example.com/");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://example.com/", null);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Changes the last loaded URL, so refresh must reload the page the screen tracked rather
        // than the WebView's last load.
        webView.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        assertEquals("http://example.com/", shadowOf(webView).getLastLoadedUrl());

        // With history present, Back is spent on one goBack.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // With its renderer gone the web view is let go, and Back is the screen's own.
        shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null);
        // Back is still handled, but goBack is not called again.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void aLoadErrorOnTheCurrentPageOffersRetry() {
        WebView webView = open();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String page = "http://example.com/";
        client.onPageStarted(webView, page, null);
        // An error for a sub-resource of the current page shows no dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page + "logo.png");
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the page itself blanks the view and offers a dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry runs through the main looper before the page is loaded again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void geolocationIsRefusedAsTheScreenSays() {
        WebView webView = open();
        final List<Boolean> answers = new ArrayList<>();
        // The prompt is answered at once with a refusal, and no runtime permission is requested.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(allow);
            }
        });
        assertEquals(1, answers.size());
        assertFalse(answers.get(0));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void theOptionsMenuOpensEachOtherScreen() {
        open();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The first item is not checked here; items 1 to 3 each open one screen.
        assertEquals(4, menu.size());
        String[] titles = {"Audio 1", "Audio 2", "Podcast"};
        for (int i = 0; i < titles.length; i++) {
            MenuItem item = menu.getItem(i + 1);
            assertEquals(titles[i], item.getTitle().toString());
            assertTrue(activity.onOptionsItemSelected(item));
            // For i = 0 this builds "Audio615365", so the three items open Audio615365,
            // Audio615366 and Audio615367 in turn.
            assertEquals(PREFIX + "Audio61536" + (5 + i), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
