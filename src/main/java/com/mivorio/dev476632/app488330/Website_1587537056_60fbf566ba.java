/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, else a saved
 * back/forward state, else a URL from a string resource, and keeps the WebView in step with the
 * activity lifecycle. The inner PageClient decides for each navigation whether the WebView loads
 * it or another app receives it. It records the last started page in lastPageUrl and the last
 * routed URL in lastNavigatedUrl, so failed loads can be retried and about:blank can replay the
 * previous target. The inner ChromeClient answers web geolocation prompts by checking or
 * requesting the two location permissions, parking the WebKit callback until
 * onRequestPermissionsResult answers it. Page start and finish toggle the loading flag and swap a
 * progress bar into the refresh menu item.
 */
package com.mivorio.dev476632.app488330;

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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Website_1587537056_60fbf566ba extends MivorioActivity
{
	WebView webView;
    /**
     * URL of the most recent page start other than about:blank; refresh reloads it, and connection
     * errors count only when their failing URL equals it.
     */
    private String lastPageUrl;
    /**
     * True between onResume and onPause; the no-connection dialog is only built while it holds.
     */
    private boolean resumed;

    int unusedCounter = -1;
    private int unusedIndex = -1;

	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
	 * show the spinner.
	 */
	private boolean loading = false;
	/**
	 * Feeds all of the zoom and wide-viewport settings in onCreate at once; with false every one
	 * of them is off.
	 */
	private boolean zoomEnabled = false;

    @Override
    protected void setContentView()
	{
        setContentView(R.layout.webview_main);
	}

    @Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
setToolbarTitle(R.string.Website_1587537056_60fbf566ba_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished, since getInstance throws if no instance was created.
		CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new Website_1587537056_60fbf566ba.ChromeClient());

		// Uses the same flag that ChromeClient checks before asking for location permissions.
		if (geolocationEnabled)
		{
            webView.getSettings().setGeolocationEnabled(true);
		}

        webView.setWebViewClient(new Website_1587537056_60fbf566ba.PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under this app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/"+this.getPackageName()+"/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and the third-party cookie setting exist only from Lollipop on, so
		// older devices keep their defaults.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to any app that can view the URL with its MIME type; if no such app
		// exists, the URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});


	// Get the navigation page we need to load

		String pageName = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			pageName = intent.getStringExtra("com.mivorio.dev476632.app488330.NAVIGATION_PAGE");
		}

		if ((pageName != null) && (!pageName.equals("")))
		{
			String url = "file:///android_asset/Website_1587537056_60fbf566ba".concat(String.valueOf(pageName));
            webView.loadUrl(url);
			return;
		}
		else if (savedInstanceState != null)
		{
            // Only when no page was requested does a recreated activity restore the history saved
            // in onSaveInstanceState; the return skips the default URL.
            webView.restoreState(savedInstanceState);
			return;
		}

        webView.loadUrl(getString(R.string.Website_1587537056_60fbf566ba_webview_content));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so updateRefreshItem and onPageFinished can swap the item's action view later.
        refreshItem = menu.findItem(R.id.refresh);
		// A page may already be loading when the menu is first built, so the spinner is applied
		// here as well.
		if (loading) updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

    }

    @Override
    public void onDestroy()
    {
        // Nulling the field makes later callbacks such as onKeyDown, refresh and
        // invokeWebViewMethod skip the destroyed WebView.
        if (webView != null)
        {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();

    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; only when it has no earlier page does the activity
		// handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.refresh)
        {
            if (webView != null) {
                // After a connection error the WebView shows about:blank, which onPageStarted
                // never records. Loading lastPageUrl therefore retries the failed page, where
                // reload would only reload the blank page.
                if (lastPageUrl != null) {
                    webView.loadUrl(lastPageUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called by name through invokeWebViewMethod, which does nothing if the WebView is gone or
        // the method is not found.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }



	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only the geolocation request (code 1) with a parked callback and origin is handled here;
        // everything else goes to the superclass.
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Granted only if at least one result arrived and every result is PERMISSION_GRANTED. An
        // empty array, which Android returns when the request is interrupted, counts as denied.
        boolean locationPermissionGranted = (grantResults.length > 0);
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                locationPermissionGranted = false;
                break;
            }
        }
        // The last argument false keeps WebKit from remembering the answer, so the next prompt
        // asks again. Both fields are cleared afterwards so a later result cannot reuse them.
        pendingGeoCallback.invoke(pendingGeoOrigin, locationPermissionGranted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    protected boolean isParentReachable()
    {
    	return parentCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onStop()
    {
        super.onStop();

    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website_1587537056_60fbf566ba_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	/**
	 * Looks up a public no-argument WebView method by name and calls it reflectively. It swallows
	 * a missing method or a throwing call and does nothing while the WebView is null.
	 */
	private void invokeWebViewMethod(String name)
	{
		try
		{
			if (webView != null)
			{
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
		}
		catch (NoSuchMethodException e) {}
		catch (IllegalAccessException e) {}
		catch (InvocationTargetException e) {}
	}


    /**
     * Routes every navigation. Each shouldOverrideUrlLoading result of true means the URL was
     * handled here, and false lets the WebView load it.
     */
    final class PageClient extends WebViewClient
    {
		/**
		 * Starts empty, so an about:blank navigation before any other routing parses and reloads
		 * an empty URL.
		 */
		String lastNavigatedUrl = "";

        @Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

        @Override
        public void onLoadResource(WebView view, String url)
        {
		}

		@SuppressWarnings("deprecation")
		@Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            handleConnectionError(view, failingUrl);
        }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			// Both error callbacks reduce to the failing URL, so one handler serves the old and
			// the new API.
			handleConnectionError(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the system the crash was handled so the app process survives. The
		 * destroyed WebView must not be touched again, hence the null.
		 */
		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail)
		{
			// The renderer is gone: destroy the WebView and report the event as handled
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void handleConnectionError(final WebView view, String failingUrl)
		{
			// Failures of subresources carry a different URL than the main page and are ignored.
			if ((lastPageUrl != null) && (lastPageUrl.equals(failingUrl)))
			{
				// The blank page hides the error page. onPageStarted leaves lastPageUrl untouched
				// for it, so Retry and refresh still target the failed page.
				view.loadUrl("about:blank");
				// The blank page is loaded even while paused or finishing; only the dialog is
				// skipped.
				if ((!resumed) || (isFinishing())) return;
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1587537056_60fbf566ba.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (lastPageUrl != null)
							{
								view.loadUrl(lastPageUrl);
							}
						}
					});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
				builder.create().show();
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed and recorded without loading anything.
			if ((url == null) || (url.equals("")))
			{
				lastNavigatedUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Branches are tested in order and the first match wins. App links come first, then the
		 * scheme handlers, then the external-link rule, then special pages, and finally ordinary
		 * loading.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			if (UrlUtils.isAppLink(uri))
			{
				if (!IntentUtils.openUri(Website_1587537056_60fbf566ba.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastNavigatedUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// Phone links open the dialer with the number prefilled rather than placing a
				// call.
				launchIntent(Intent.ACTION_DIAL, UriFilter.filter(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchSmsIntent(UriFilter.filter(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriFilter.filter(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriFilter.filter(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriFilter.filter(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriFilter.filter(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Open links in an external browser
			else if (externalLinks)
			{
				Uri externalUri = null;
				String externalUrl = null;
				try
				{
					if (UrlUtils.shouldStayInWebView(uri))
					{
						lastNavigatedUrl = urlString;
						return false;
					}

					externalUri = UriFilter.forExternalBrowser(uri);
					externalUrl = externalUri.toString();
					try
					{
						IntentUtils.openInBrowser(view.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastNavigatedUrl = externalUrl;
				}
				catch (Exception e)
				{
					// The toast names the URI that was being opened when the failure hit: the
					// original if it was meant to stay, the converted one if it was built, else
					// the original.
					String toastMsg;

					if (UrlUtils.shouldStayInWebView(uri))
					{
						toastMsg = getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.toDisplayString(uri)));
					}
					else if (externalUri != null)
					{
						toastMsg = getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(externalUri));
						lastNavigatedUrl = externalUrl;
						Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
						return true;
					}
					else
					{
						toastMsg = getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri));
					}
					lastNavigatedUrl = urlString;
					Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString))
			{
				boolean customScheme = false;
				Uri u = Uri.parse(lastNavigatedUrl);
				if (u != null)
				{
					String s = u.getScheme();
					customScheme =
						("mivorio".equals(s)) ||
							("tel".equals(s)) ||
							("mailto".equals(s)) ||
							("geo".equals(s)) ||
							("market".equals(s)) ||
							("vnd.youtube".equals(s)) ||
							("sms".equals(s)) ||
							("smsto".equals(s));
				}
				if (customScheme)
				{
					handleUrl(view, u);
				}
				else
				{
					view.loadUrl(lastNavigatedUrl);
				}
				return true;
			}
			else
			{
				// Any other URL loads in the WebView and becomes the replay target.
				lastNavigatedUrl = urlString;
				return false;
			}
		}

		private boolean launchSmsIntent(Uri data, String scheme)
		{
			// Recorded before the attempt, so lastNavigatedUrl changes even when no SMS app is
			// found.
			lastNavigatedUrl = data.toString();
			try
			{
				Intent i = IntentUtils.createIntent(data, scheme);
				startActivity(i);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean launchIntent(String action, Uri data, int errorMsg)
		{
			Intent i;
			// Recorded before the attempt, as in launchSmsIntent. An errorMsg of 0 suppresses the
			// toast.
			lastNavigatedUrl = data.toString();
			try
			{
				i = new Intent(action, data);
				startActivity(i);
				return true;
			}
			catch (Exception e)
			{
				if (errorMsg != 0) Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public void onPageFinished(final WebView view, String url) {
			loading = false;

			// Clearing the action view restores the normal refresh icon in place of the spinner.
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			// Flushes cookies to storage once per finished page.
			CookieSyncManager.getInstance().sync();

			// Clearing history at the blank page stops Back from returning to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so lastPageUrl keeps naming the last real page.
			if (!url.equals("about:blank")) {
				lastPageUrl = url;
			}

			loading = true;
			updateRefreshItem();
		}
    }

    /**
     * Both fine and coarse location are requested together, by both request paths in ChromeClient.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final MivorioActivity.ParentCheck parentCheck = new MivorioActivity.ParentCheck();
	/**
	 * Chooses between in-app loading and browser hand-off in handleUrl, and decides whether SMS
	 * links reach the SMS branch.
	 */
	private boolean externalLinks = false;
	private boolean geolocationEnabled = false;
	/**
	 * Parked WebKit callback and origin for a geolocation prompt waiting on the permission result
	 * or the rationale dialog.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;


    MenuItem refreshItem;

    /**
     * Each call installs a new ProgressBar as the refresh item's action view; onPageFinished
     * removes it again.
     */
    protected final void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
        }
    }


    /**
     * Handles storage-quota and geolocation requests from web content.
     */
    private class ChromeClient extends WebChromeClient
    {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// With both permissions already held, the origin is allowed at once without being
				// remembered.
				if ((ContextCompat.checkSelfPermission(Website_1587537056_60fbf566ba.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Website_1587537056_60fbf566ba.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				{
					callback.invoke(origin, true, false);
					return;
				}

				// Remember the callback so that we can let the WebKit use it once the permission is granted
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// The rationale dialog is shown first when Android reports that either permission
				// should be explained, typically after an earlier denial.
				if ((ActivityCompat.shouldShowRequestPermissionRationale(Website_1587537056_60fbf566ba.this, Manifest.permission.ACCESS_FINE_LOCATION)) ||
					(ActivityCompat.shouldShowRequestPermissionRationale(Website_1587537056_60fbf566ba.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
				{
					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Request code 1 is the one onRequestPermissionsResult matches
									// to answer the parked callback.
									ActivityCompat.requestPermissions(
										Website_1587537056_60fbf566ba.this,
										locationPermissions,
										1);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								{
									// Declining in the dialog denies the origin without asking the
									// system.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						}
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Dismissing the dialog by Back or an outside tap also denies, so the
							// web page always gets an answer.
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};


					new android.support.v7.app.AlertDialog.Builder(Website_1587537056_60fbf566ba.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
				}
				else
				{
					// With no rationale needed, the system permission dialog is shown directly.
					ActivityCompat.requestPermissions(
						Website_1587537056_60fbf566ba.this,
						locationPermissions,
						1);
				}
			}
			else
			{
				// With geolocation turned off, every origin is denied.
				callback.invoke(origin, false, false);
			}
		}
	}

}
