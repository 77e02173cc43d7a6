/*
 * Hosts a WebView that shows either a bundled HTML asset page or a start URL taken from a string
 * resource, and configures its scripting, storage, zoom and cookie settings. Link clicks pass
 * through handleUrl, which sends dialer, SMS, mail, map, store and video links (and, when
 * externalLinks is set, other non-local links) to other apps through intents, and lets the rest
 * load in place. Shared fields carry state between callbacks: currentUrl and resumed drive refresh
 * and the retry dialog, pageLoading and refreshItem drive the spinner, and geoCallback with
 * geoOrigin hold a geolocation request until the runtime permission result arrives.
 */
package com.mivorio.dev746621.app1058929;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html159038 extends MivorioActivity {

    /**
     * Requested together under request code 1, the code onRequestPermissionsResult matches before
     * answering a pending geolocation callback.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so every instance of this activity shares one ad gate.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

	/**
	 * Last started URL other than about:blank; refresh and Retry reload it, and
	 * showConnectionError only reacts to failures of this URL.
	 */
	private String currentUrl;
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause; the connection error dialog is only built while this is
	 * true.
	 */
	private boolean resumed;

	int visibleIndex = -1;
	private int lastIndex = -1;
	private boolean externalLinks = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
	 * load can show the spinner straight away.
	 */
	private boolean pageLoading = false;

	/**
	 * With the value false set here, onCreate skips enabling geolocation and the prompt handler
	 * denies each request.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * A geolocation request waiting on the runtime permission dialog; both fields are set together
	 * and cleared together once it is answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null ;
	private String geoOrigin = null ;
	
	WebView webView;

	/**
	 * Calls a public no-argument WebView method by name through reflection; a lookup or invocation
	 * failure is swallowed, so the call becomes a no-op, and a destroyed (null) view is skipped.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				final Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html159038_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.shouldShowAds(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The progress layout replaces the refresh button; onPageFinished puts a null action view back
	 * to restore the plain button.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back navigation inside the web view is handled in onKeyDown.
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html159038_activity_title);
		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		// Both clients are attached before any loadUrl, so the first page already reports to the
		// handlers below.
		webView.setWebChromeClient(new ChromeClientHandler());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new WebClientHandler());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// HTML5 API flags
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

        // Allow http resources to load with https parent pages
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode and third-party cookies are only set from Lollipop on, where
            // these calls exist.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is handed to an app that can view the URL with its MIME type; if none exists,
		// only the URL goes to IntentHelper.openExternal.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}catch (ActivityNotFoundException e) {
					IntentHelper.openExternal(webView.getContext(), url);
				}
			}
		});
		
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
		}
		if (navPage != null && !navPage.equals("")) {
			final String server_root = "file:///android_asset/Html159038";
			String url = server_root + navPage;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html159038_webview_content));
			}
		}

		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Held so that the page callbacks can swap its action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Destroyed and nulled, so the null checks in key handling, refresh, reflection and state
		// saving skip the dead view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back first steps through the WebView history and only falls through to the default
		 // handling when no earlier page exists.
		 if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        if (webView != null && webView.canGoBack()) {
	            webView.goBack();
	            return true;
	        }
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null) {
				// Loading currentUrl rather than calling reload matters after an error, because
				// the view then shows about:blank and a reload would only repeat the blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {	
					webView.reload();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and cookie syncing; clearing resumed keeps error dialogs from being
		// built while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only an answer to request code 1 with a pending request is handled here. An empty result
        // array counts as denial, and so does any denied entry, e.g. {GRANTED, DENIED} gives
        // false. The pending fields are then cleared so one callback is answered only once.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allGranted = true ;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false ;
                        break ;
                    }
                }
            } else {
                allGranted = false ;
            }
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null ;
            geoOrigin = null ;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The saved WebView history is what onCreate restores when no navigation extra is
			// given.
			webView.saveState(outState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Tracks loading state, shows connection errors and routes each navigation; lastUrl records
	 * the most recent routed URL so that a later about:blank navigation can replay it.
	 */
	private final class WebClientHandler extends WebViewClient {

		String lastUrl = "";

		/**
		 * Subresource failures such as images report other URLs and are filtered out by the
		 * comparison with currentUrl.
		 */
		private void showConnectionError(final WebView view, String url) {
			// Don't show the error if the URL isn't the current one, e.g. error loading an icon or image shouldn't trigger a warning.
			if (currentUrl != null && currentUrl.equals(url)) {
				// Stop the loading icon spinning and clear the view content.
				view.loadUrl("about:blank");

				// Avoids building a dialog for an activity that is paused or closing.
				if (resumed && !Html159038.this.isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(Html159038.this);
					dlgAlert.setTitle("No Internet connection");
					dlgAlert.setMessage("Please check your connection and try again.");
					// Retry reads currentUrl when clicked, which still names the failed page
					// because about:blank never replaces it.
					dlgAlert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					dlgAlert.create().show();
				}
			}
		}

		public final void onLoadResource(WebView view, String url) {
		}
		
		public final void onPageFinished(WebView view, String url) {
	    	pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			
			CookieSyncManager.getInstance().sync();
			
			// Clearing history after the blank error page means Back then leaves the activity
			// instead of returning to the failed load.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so that refresh and Retry keep targeting the page that
			// failed.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			showLoadingIndicator();
		}

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String url) {
            showConnectionError(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells WebView that the app has dealt with the lost renderer; the dead
            // view is destroyed and nulled, which the other methods check for.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

	    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    	return super.shouldInterceptRequest(view, url);
	    }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri u = request.getUrl();
			return handleUrl(view, u);
		}

		/**
		 * A null or empty URL is reported as handled, so nothing loads, and it is recorded in
		 * lastUrl.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled;

            if (url != null && !url.equals("")) {
				Uri u = Uri.parse(url);
				handled = handleUrl(view, u);
			} else {
				handled = true;
				lastUrl = url;
			}

	        return handled;
	    }

		/**
		 * lastUrl is recorded before the attempt; any failure to build or start the intent shows a
		 * toast and returns false, which handleUrl does not look at.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ignored) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorResource of 0 skips the toast on failure.
		 */
		private boolean launchActionIntent(String action, Uri uri, int errorResource) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ignored) {
				if (errorResource != 0) {
					Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		private boolean handleUrl(WebView view, Uri u) {
			String scheme = u.getScheme();
			String url = u.toString();
			boolean handled;
			
			if (UriUtils.isAppLink(u)) {
				if (!IntentHelper.openAppLink(Html159038.this, u)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(u)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = u.toString();
				handled = true;
			} else if ("tel".equals(scheme)) {
				// Handle dialer intent
				launchActionIntent(Intent.ACTION_DIAL, UriEncoder.encode(UriUtils.toDialUri(u), 5432), R.string.dialer_not_available);
				handled = true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Handle SMS intent
				launchUriIntent(UriEncoder.encode(u, 5432), scheme);
				handled = true;
			} else if ("mailto".equals(scheme)) {
				// Handle email intent
				launchActionIntent(Intent.ACTION_VIEW, UriEncoder.encode(u, 5418), R.string.no_email_clients_configured);
				handled = true;
			} else if ("geo".equals(scheme)) {
				// Handle map location
				launchActionIntent(Intent.ACTION_VIEW, UriEncoder.encode(u, 5418), R.string.no_app_found_to_open_map_location);
				handled = true;
			} else if ("market".equals(scheme)) {
				// Handle Google play link
				launchActionIntent(Intent.ACTION_VIEW, UriEncoder.encode(u, 5432), R.string.no_app_found_to_open_market_link);
				handled = true;
			} else if ("vnd.youtube".equals(scheme)) {
				// Handle YouTube intent
				launchActionIntent(Intent.ACTION_VIEW, UriEncoder.encode(u, 5383), R.string.no_app_found_to_open_url);
				handled = true;
			} else if (externalLinks) {
				// Declared outside the try, so the catch can tell whether escaping finished and
				// show the escaped form or the raw one.
				String escapedUrl = null;
				Uri escapedUri = null;
				try {
					if (UriUtils.isLocalContent(u)) {
						// Local content stays in the web view.
						lastUrl = url;
						handled = false;
					} else {
						escapedUri = UriEncoder.escape(u);
						escapedUrl = escapedUri.toString();
						try {
							IntentHelper.openExternal(view.getContext(), escapedUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = escapedUrl;
						handled = true;
					}
				} catch (Exception e) {
					if (UriUtils.isLocalContent(u)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
										UriUtils.trimForDisplay(UriUtils.getDisplayUrl(u))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (escapedUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(escapedUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = escapedUrl;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(u)),
								Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
					handled = true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				handled = false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// A blank navigation replays lastUrl. If its scheme is one of those listed,
				// handleUrl dispatches it again, for example "tel:123" reopens the dialer; any
				// other URL is loaded in the view. The method returns true either way so that the
				// blank page itself is not loaded.
				u = Uri.parse(lastUrl);
				if (u != null) {
					String sch = u.getScheme();
					handled = "mivorio".equals(sch) || "tel".equals(sch) || "mailto".equals(sch)
							|| "geo".equals(sch) || "market".equals(sch) || "vnd.youtube".equals(sch) || "sms".equals(sch)
							|| "smsto".equals(sch);
				} else {
					handled = false;
				}
				if (handled) {
					handleUrl(view, u);
				} else {
					view.loadUrl(lastUrl);
				}
				handled = true;
			} else {
				// Any other URL is remembered and loaded by the WebView itself.
				lastUrl = url;
				handled = false;
			}

			return handled;
		}
	}

	private final class ChromeClientHandler extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback geoCallback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html159038.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html159038.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					geoCallback.invoke(origin, true, false);
				} else {
					Html159038.this.geoCallback = geoCallback ;
					geoOrigin = origin ;
					// The rationale dialog comes first only when the system asks for a rationale
					// for either permission; otherwise the permissions are requested directly.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html159038.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html159038.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html159038.this, LOCATION_PERMISSIONS, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener clickListner = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Html159038.this, LOCATION_PERMISSIONS, 1);
                                        break ;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and dismissing the dialog both deny the stored
                                        // origin without asking the system.
                                        Html159038.this.geoCallback.invoke(geoOrigin, false, false);
                                        break ;
                                }
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html159038.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListner).setNegativeButton(android.R.string.cancel, clickListner)
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												Html159038.this.geoCallback.invoke(geoOrigin, false, false);
											}
										}).create().show();
					}
				}
			} else {
				geoCallback.invoke(origin, false, false);
			}
		}
	}
}
