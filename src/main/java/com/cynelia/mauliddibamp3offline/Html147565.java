/*
 * Shows HTML content in a WebView screen and routes links by scheme either to other apps or back
 * into the WebView, while also handling location prompts, downloads, load errors and the back key.
 * onCreate sets up the WebView with two clients. ChromeClient grants storage quota and answers
 * geolocation prompts. PageWebViewClient decides for each URL whether the WebView loads it. Both
 * clients share state with the activity: currentUrl is what refresh and Retry reload, loading and
 * refreshItem drive the toolbar spinner, and geoCallback/geoOrigin hold a pending location prompt
 * until onRequestPermissionsResult answers it. The lifecycle methods pause and resume the WebView
 * and cookie syncing and keep resumed up to date, so error dialogs only appear on a visible
 * screen.
 */
package com.cynelia.mauliddibamp3offline;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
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

public class Html147565 extends AndromoActivity
{
	/**
	 * -1 means the theme is not resolved yet; onCreate asks ThemeUtils only while the value is
	 * still -1.
	 */
	int themeId = -1;

    WebView webView;
    
    private int savedIndex = -1;
    
    /**
     * The URL of the last page that started loading, other than about:blank; refresh and the Retry
     * dialog reload it, and it stays null until the first page starts.
     */
    private String currentUrl;
    
    /**
     * When true, handleUrl lets the WebView load only web URIs and hands everything else to other
     * apps; it also disables the sms/smsto branch, so those URLs take the external path.
     */
    private boolean externalLinks = false;
    
    /**
     * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it so that a menu built
     * in the middle of a load still shows the spinner.
     */
    private boolean loading = false;

    /**
     * Gates both the WebView geolocation setting and the prompt handling; while false, every site
     * prompt is refused without asking the user.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Null until onCreateOptionsMenu runs, so every method that changes its action view checks for
     * null first.
     */
    MenuItem refreshItem;
    
    /**
     * A pending site location prompt, kept while the rationale dialog or the system permission
     * dialog is open, and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;

    /**
     * Calls a public no-argument WebView method by name through reflection, so a missing method or
     * a failing call is silently ignored; onResume and onPause use it to forward lifecycle calls.
     */
    private void callWebViewMethod(String methodName) {
    	if (webView != null) {
    		try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
    	}
    }
    
    private final class ChromeClient extends WebChromeClient {
    	
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Grants twice the estimate the page asks for, e.g. an estimatedSize of 5 MB gives a
    		// 10 MB quota.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}
    	
    	@Override
    	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    		// Three outcomes: the feature is off and the prompt is denied, both permissions are
    		// already held and it is allowed, or a runtime request is started and the answer comes
    		// later.
    		if (!geolocationEnabled) {
    			callback.invoke(origin, false, false);
    		} else if (ContextCompat.checkSelfPermission(Html147565.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html147565.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
    			callback.invoke(origin, true, false);
    		} else {
    			// Stored so that the dialog listeners below or onRequestPermissionsResult can
    			// answer the prompt after this method has returned.
    			geoCallback = callback;
				geoOrigin = origin;

    			if (ActivityCompat.shouldShowRequestPermissionRationale(Html147565.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Html147565.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
    				// Show an explanation to the user *asynchronously* -- don't block
					// this thread waiting for the user's response! After the user
					// sees the explanation, try again to request the permission.

					String message = getString(R.string.location_permission_request);
					// OK asks the system with request code 1, which onRequestPermissionsResult
					// matches; Cancel denies the site at once.
					DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html147565.this,
										locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
							}
						}
					};
					// Dismissing the dialog with back or an outside tap also denies the site, so
					// its geolocation request never goes unanswered.
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};
					new AlertDialog.Builder(Html147565.this).setMessage(message)
							.setPositiveButton(android.R.string.ok, buttonListener)
							.setNegativeButton(android.R.string.cancel, buttonListener)
							.setOnCancelListener(cancelListener).create().show();
    			} else {
    				// No explanation needed, we can request the permission.

					ActivityCompat.requestPermissions(Html147565.this,
							locationPermissions, 1);
    			}
    		}
    	}
    }
    
    /**
     * Both permissions are requested together; onRequestPermissionsResult allows the site only if
     * every result comes back granted.
     */
    private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
    
    private final class PageWebViewClient extends WebViewClient {

    	@TargetApi(Build.VERSION_CODES.N)
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    		// API 24+ entry point; goes through the same routing as the String overload below.
    		return handleUrl(view, request.getUrl());
		}

    	/**
    	 * Starts an intent for the URI and returns false on any exception, showing the toast only
    	 * when errorMessageId is non-zero. Callers ignore the result and still report the URL as
    	 * handled.
    	 */
    	private boolean launchIntent(String action, Uri uri, int errorMessageId) {
    		lastUrl = uri.toString();
    		try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Builds the intent through IntentUtils.createIntent with the scheme; any failure shows
		 * the generic no-app toast.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
    	 * <p>Decides how a URL is handled: app links and special schemes are passed to other apps,
    	 * everything else may be loaded by the WebView.</p>
    	 * 
    	 * @return {@code true} if the URL was handled.
    	 */
    	private boolean handleUrl(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
            String url = uri.toString();
            // App URIs are opened inside the app. A failed open only shows a toast, and the URI
            // still counts as handled, so the WebView never tries to load it.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Html147565.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
			// Schemes are checked in this order: tel, sms/smsto (only when externalLinks is
			// false), mailto, geo, market, vnd.youtube. Each branch returns true whether or not
			// the launch succeeded.
			if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory.transform(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
    		} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalIntent(IntentFactory.transform(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.transform(uri, 5418), R.string.no_email_clients_configured);
				return true;
    		} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.transform(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinks) {
    			// In external-link mode the URI is first converted by IntentFactory.toExternal and
    			// then opened. A missing app only shows a toast, and the URL is still reported as
    			// handled.
    			Uri openUri = null;
				String openUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						// Let the WebView load it
						lastUrl = url;
						return false;
					}
					openUri = IntentFactory.toExternal(uri);
					openUrl = openUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), openUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
								.show();
					}
					lastUrl = openUrl;
					return true;
				} catch (Exception e) {
					// The toast depends on how far the code got: openUri being set means the
					// conversion succeeded and opening failed, so the converted URI is shown and
					// recorded.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
								.show();
					} else if (openUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.toDisplayString(openUri)), Toast.LENGTH_SHORT).show();
						lastUrl = openUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = url;
				return true;
			}
			// The asset webkit directory is always left to the WebView, before the about:blank
			// check below can catch it.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// A navigation to about:blank is never loaded. The last URL is replayed instead: if
			// lastUrl is "tel:123", handleUrl opens the dialer again; if it is a web page, the
			// WebView reloads it. lastUrl is not changed here, so repeating the step gives the
			// same target.
			if ("about:blank".equalsIgnoreCase(url)) {
				// Re-handle the last URL if it used an app scheme, otherwise load it again
				Uri lastUri = Uri.parse(lastUrl);
				boolean reInterpret = false;

				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					reInterpret = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme) || "geo".equals(lastScheme)
							|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme);
				}

				if (reInterpret) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Ordinary URLs are recorded and left to the WebView, which loads them itself because
			// false is returned.
			lastUrl = url;
    		return false;
    	}

        @SuppressWarnings("deprecation")
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is blocked: it is stored as lastUrl and true is returned, so
        	// nothing loads.
        	if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
        	} else {
        		lastUrl = url;
        	}
        	return true;
        }
        
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

        @Override
        public void onPageFinished(WebView view, String url) {
        	// Ends the load state: clears the spinner by resetting the action view to null, and
        	// flushes cookies to storage.
        	loading = false;
        	
    		if (refreshItem != null) {
    			MenuItemCompat.setActionView(refreshItem, null);
    		}
        	
        	CookieSyncManager.getInstance().sync();
        	
    		// After the blank error page, history is cleared, so the back key leaves the screen
    		// instead of stepping back into the failed page.
    		if (url.equals("about:blank")) {
    			view.clearHistory();
    		}
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// about:blank is skipped so that currentUrl keeps the page that failed, which Retry
        	// and refresh then reload.
        	if (!url.equals("about:blank")) {
            currentUrl = url;
        	}
            
        	loading = true;
        	
    		// Shows the spinner if the menu already exists; otherwise onCreateOptionsMenu applies
    		// it later through the loading flag.
    		invalidateRefreshItem();
        }
        
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description,
				final String failingUrl) {
			handleLoadError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			handleLoadError(view, request.getUrl().toString());
		}

		private String lastUrl = "";

		/**
		 * Reacts only when the main page fails, meaning the failing URL equals currentUrl; failed
		 * subresources are ignored. It swaps in a blank page and, when the screen is resumed and
		 * not finishing, offers Retry, which reloads currentUrl.
		 */
		private void handleLoadError(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html147565.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int id) {
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int id) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		}

	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Keeps the refresh item so the page callbacks can swap its icon for a spinner; if a load
		// is already running, the spinner is applied right away.
		refreshItem = menu.findItem(R.id.refresh);
    	if (loading) {
    		invalidateRefreshItem();
    	}
		return super.onCreateOptionsMenu(menu);
	}   
    
    @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	         case R.id.refresh:
	        	 // Prefers currentUrl over reload(), so that after an error the failed page is
	        	 // reloaded rather than the blank page that replaced it.
	        	 if (webView != null) {
	        		 if (currentUrl != null) {
	        			 webView.loadUrl(currentUrl);
	        		 } else {
                        		 webView.reload();
	        		 }
	        	 }
	        	 return true;
	      }
	      return super.onOptionsItemSelected(item);
	}
    
    protected final void invalidateRefreshItem() {
		if (refreshItem != null) {
			// Replaces the refresh icon with an indeterminate progress layout; onPageFinished
			// restores it by setting the action view to null.
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Html147565_activity_title);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
	protected String getActivityTypeForAnalytics() {
    	return "HTML Archive";
	}
    
    @Override
    protected boolean isDetailActivity() {
      return false;  
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
      
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Shared helper used to check whether the parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable() {
    	// Reachability is decided by a single static ParentChecker shared by every instance of
    	// this screen.
    	return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public void onDelayedAdLoad() {
    	// After the base class handles the delayed load, a content ad is placed in
    	// contentAdLayout, in the same way as at the end of onCreate.
    	super.onDelayedAdLoad();

    	AdLoader.loadContentAd(
    		Html147565.this, 
    		findViewById(R.id.contentAdLayout), 
    		AdConfig.Placement.CONTENT
    	);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Resumes the WebView, restarts cookie syncing and marks the screen visible, which lets
        // load errors show their dialog again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        
        resumed = true;
    }
    
    @Override
    @TargetApi(21)
	@SuppressWarnings("deprecation")
    @SuppressLint({ "DefaultLocale", "NewApi" })
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	if (themeId == -1) {
    		themeId = ThemeUtils.getThemeId(this);
    	}
        
    	setToolbarTitle(R.string.Html147565_activity_title);
        
        // Must run before any CookieSyncManager.getInstance() call made in onResume, onPause or
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        
        webView = findViewById(R.id.webView1);
        
        // Both clients are attached before any loadUrl call, so the first page already passes
        // through the URL routing and prompt handling.
        webView.setWebChromeClient(new ChromeClient());
        
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's private data directory, which is built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed content is allowed in compatibility mode and third-party cookies
		// are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		// Look for and enable browser plugins like flash
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// When zoom is on, pinch zoom works but the on-screen zoom buttons stay hidden, and pages
		// open zoomed out to their wide viewport.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(
        	new DownloadListener() {
        		@Override
        		public void onDownloadStart(
        			String url, 
        			String userAgent, 
        			String contentDisposition, 
        			String mimetype, 
        			long contentLength
        		) {
        			// Downloads are first offered as a view intent carrying the URL and MIME type.
        			// If no app can take that, the bare URL is opened, and a toast appears only if
        			// that also fails.
        			Intent intent = new Intent(Intent.ACTION_VIEW);
        			intent.setDataAndType(Uri.parse(url), mimetype);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						try {
							IntentUtils.openUrl(webView.getContext(), url);
						} catch (ActivityNotFoundException e2) {
							Toast.makeText(getApplicationContext(),
									R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					}
        		}
        	}
        );
        
		String navigationPage = "";
		
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.cynelia.mauliddibamp3offline.NAVIGATION_PAGE");
		}
		
		if (navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/Html147565" + navigationPage);
		} else {
    		if (savedInstanceState != null) {
        		webView.restoreState(savedInstanceState);
    		} else {
    			webView.loadUrl(getString(R.string.Html147565_webview_content));
    		}
		}
    	
        // Load content ad
        AdLoader.loadContentAd(
            	this, 
            	findViewById(R.id.contentAdLayout), 
            	AdConfig.Placement.CONTENT
        );
    }

    @Override
    protected void setContentView() {
    	// The layout has to provide webView1 and contentAdLayout, which onCreate and
    	// onDelayedAdLoad look up.
    	setContentView(R.layout.webview_main);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history; only when there is none does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
			final int[] grantResults) {
		switch (requestCode) {
			case 1 :
				// Request code 1 belongs to the location requests started by ChromeClient. The
				// site is allowed only if every result is granted, and an empty result array
				// counts as a denial. The pending callback is then cleared so it is answered only
				// once. Without a pending prompt, the result falls through to the base class.
				if (geoCallback != null && geoOrigin != null) {
					if (grantResults.length > 0) {
						boolean allowed = true;

						for (int permissionResult : grantResults) {
							if (permissionResult != PackageManager.PERMISSION_GRANTED) {
								allowed = false;
								break;
							}
						}

						geoCallback.invoke(geoOrigin, allowed, false);
					} else {
						geoCallback.invoke(geoOrigin, false, false);
					}

					geoCallback = null;
					geoOrigin = null;
					return;
				}
				// No pending geolocation request: falls through to the default handling
			default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Pauses the WebView, stops cookie syncing and marks the screen hidden, so load errors
        // that occur in the background show no dialog.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        
        resumed = false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle state)  {
    	super.onSaveInstanceState(state);
    	// Saves the WebView history into the bundle; onCreate restores it only when no navigation
    	// page extra is present.
    	webView.saveState(state);
	}
}
