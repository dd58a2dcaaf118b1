/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, a saved WebView
 * state, or a default URL from resources, and sends every navigation through a custom
 * WebViewClient. That client decides per scheme whether the WebView loads the URL or an external
 * app is started. It records the last handled URL so that an about:blank navigation can replay it.
 * The chrome client answers geolocation prompts and parks the WebView callback in pendingCallback
 * and pendingOrigin until onRequestPermissionsResult with request code 1 completes it. Page start
 * and finish callbacks flip the loading flag, which drives the refresh spinner, and lifecycle
 * methods pause, resume and save the WebView and cookie syncing.
 */
package com.vallalor.nfsongs2020;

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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook69273 extends AndromoActivity {
   WebView webView;
   MenuItem refreshItem;
   /**
    * Both permissions are requested together under request code 1, and the geolocation prompt is
    * allowed only when both are granted.
    */
   private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * The value -1 means the theme has not been resolved yet; onCreate looks it up from ThemeInfo
    * only in that case.
    */
   int themeId = -1;
   private int lastState = -1;
   /**
    * Set by onPageStarted to each URL except about:blank, so it keeps the last real page even
    * after an error swaps in a blank one. Refresh reloads it, and showErrorDialog reacts only to
    * failures of this URL.
    */
   private String startUrl;
   private boolean handleExternally = false;
   /**
    * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it to show the
    * spinner when the menu is built while a page is still loading.
    */
   private boolean loading = false;
   private boolean geolocationEnabled = false;
   private boolean zoomEnabled = true;
   /**
    * True between onResume and onPause. The error dialog is shown only while this is true.
    */
   private boolean resumed;
   /**
    * The callback and origin are always set and cleared together. They hold a geolocation answer
    * that is waiting on a runtime permission result or on the rationale dialog.
    */
   private GeolocationPermissions.Callback pendingCallback = null;
   private String pendingOrigin = null;

   /**
    * Accepts only file-scheme URIs whose path starts with /android_asset/ and has no ".." segment.
    * For example, the path /android_asset/a/../b splits into "", "android_asset", "a", "..", "b",
    * so the method returns false.
    */
   private static boolean isAssetUrl(String url) {
      Uri uri = Uri.parse(url);
      String path = uri.getPath();
      if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/")) {
         return false;
      }

      for (String segment : path.split("/")) {
         if ("..".equals(segment)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Calls a public no-argument WebView method by name through reflection. A missing method, or an
    * exception thrown inside it, is swallowed. Nothing happens when webView is null, as it is
    * after onRenderProcessGone.
    */
   private void invokeWebViewMethod(String methodName) {
      if (webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(webView);
         } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
         }
      }
   }

   /**
    * Replaces the refresh item with the progress layout, and onPageFinished restores it by setting
    * the action view to null. This does nothing until onCreateOptionsMenu has stored the item.
    */
   protected final void startRefreshIndicator() {
      if (refreshItem != null) {
         refreshItem.setActionView(R.layout.refresh_progress);
      }
   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Facebook69273_activity_title);
   }

   protected String getActivityTypeForAnalytics() {
      return "Website";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean isParentReachable() {
      return parentChecker.isParentReachable(this, "material");
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (this.themeId == -1) {
         this.themeId = ThemeInfo.getThemeId(this);
      }

      this.setToolbarTitle(R.string.Facebook69273_activity_title);
      // The sync manager must exist before onResume, onPause and onPageFinished call
      // CookieSyncManager.getInstance.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new Facebook69273.ChromeClient());
      if (this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new Facebook69273.UrlWebViewClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // Web databases are stored under the app's private databases directory, built from the
      // package name.
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance();
      CookieManager.setAcceptFileSchemeCookies(true);

      // Mixed-content mode and third-party cookies are set only on API 21 and above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // The single zoomEnabled flag controls zoom support, overview mode and the wide viewport
      // together. On-screen zoom buttons stay hidden, so only pinch zoom is offered.
      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // A download is handed to any app that accepts the URL with its MIME type. If no such app
      // exists, IntentUtils.openUrl receives the bare URL instead.
      this.webView.setDownloadListener(new DownloadListener() {
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);

            try {
               Facebook69273.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
               IntentUtils.openUrl(webView.getContext(), url);
            }
         }
      });
      String filename = "";
      Intent intent = this.getIntent();
      if (intent != null) {
         filename = intent.getStringExtra("com.vallalor.nfsongs2020.NAVIGATION_PAGE");
      }

      // The extra is appended directly to the asset prefix with no separator added. For example,
      // "/index.html" becomes the prefix followed by /index.html.
      if (filename != null && !filename.equals("")) {
         filename = "file:///android_asset/Facebook69273" + filename;
      }

      // The load source is chosen in priority order: a valid asset page, then saved state, then
      // the default URL from resources. An extra that fails isAssetUrl, for example one containing
      // "..", falls through to the next source.
      if (filename != null && !filename.equals("") && isAssetUrl(filename)) {
         this.webView.loadUrl(filename);
      } else if (savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Facebook69273_webview_content));
      }

      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.NONE);
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // The menu can be built after loading has already started, so the spinner state is reapplied
      // here from the loading flag.
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.loading) {
         this.startRefreshIndicator();
      }

      return super.onCreateOptionsMenu(menu);
   }

   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.NONE);
   }

   public void onDestroy() {
      super.onDestroy();
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled;
      // The back key steps back through WebView history before leaving the activity.
      if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
         this.webView.goBack();
         handled = true;
      } else {
         handled = super.onKeyDown(keyCode, event);
      }

      return handled;
   }

   /**
    * Refresh loads startUrl rather than the current page. After an error has replaced the page
    * with about:blank, startUrl still names the failed page, so refresh retries that page. reload
    * is used only before any page has started.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      if (item.getItemId() == R.id.refresh) {
         if (this.webView != null) {
            if (this.startUrl != null) {
               this.webView.loadUrl(this.startUrl);
            } else {
               this.webView.reload();
            }
         }

         handled = true;
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Pauses the WebView and stops cookie syncing. Clearing resumed stops error dialogs from
    * opening while the activity is in the background.
    */
   public void onPause() {
      super.onPause();
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request code 1 matches the requests made in ChromeClient. Any other result, or a result
      // with no pending callback, goes to the base class.
      if (requestCode == 1 && this.pendingCallback != null && this.pendingOrigin != null) {
         boolean granted = false;
         // Granted only when every entry is granted. An empty result array, as on a cancelled
         // request, counts as denied.
         if (grantResults.length > 0) {
            int count = grantResults.length;
            int index = 0;

            while(true) {
               if (index >= count) {
                  granted = true;
                  break;
               }

               int result = grantResults[index];
               if (result != PackageManager.PERMISSION_GRANTED) {
                  break;
               }

               ++index;
            }
         }

         // Passing false as the last argument tells the WebView not to remember the decision.
         // Clearing both fields means a later result with code 1 is passed to the base class
         // instead.
         this.pendingCallback.invoke(this.pendingOrigin, granted, false);
         this.pendingCallback = null;
         this.pendingOrigin = null;
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   public void onResume() {
      super.onResume();
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.webView != null) {
         // Writes into the same bundle that onCreate gives to restoreState when no asset page was
         // requested.
         this.webView.saveState(outState);
      }

   }

   public void onStart() {
      super.onStart();
   }

   public void onStop() {
      super.onStop();
   }

   protected void setContentView() {
      this.setContentView(R.layout.webview_main);
   }

   final class ChromeClient extends WebChromeClient {
      /**
       * Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB quota.
       * The current and total quotas are not consulted.
       */
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         quotaUpdater.updateQuota(estimatedSize * 2L);
      }

      /**
       * When geolocation is disabled, the origin is denied. When both location permissions are
       * already held, it is allowed at once. Otherwise the callback is stored and the permissions
       * are requested, either directly or after a rationale dialog.
       */
      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         if (Facebook69273.this.geolocationEnabled) {
            if (ContextCompat.checkSelfPermission(Facebook69273.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Facebook69273.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
               callback.invoke(origin, true, false);
            } else {
               Facebook69273.this.pendingCallback = callback;
               Facebook69273.this.pendingOrigin = origin;
               // A request goes straight to the system only when neither permission needs a
               // rationale. Otherwise the explanatory dialog is shown first.
               if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook69273.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook69273.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  ActivityCompat.requestPermissions(Facebook69273.this, Facebook69273.LOCATION_PERMISSIONS, 1);
               } else {
                  String message = Facebook69273.this.getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                     public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons: negative denies the origin, and
                        // positive asks the system for the permissions.
                        switch(which) {
                           case DialogInterface.BUTTON_NEGATIVE:
                              Facebook69273.this.pendingCallback.invoke(Facebook69273.this.pendingOrigin, false, false);
                              break;
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Facebook69273.this, Facebook69273.LOCATION_PERMISSIONS, 1);
                        }

                     }
                  };
                  // Dismissing the dialog with back or an outside tap denies the origin, the same
                  // as the negative button.
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     public final void onCancel(DialogInterface dialog) {
                        Facebook69273.this.pendingCallback.invoke(Facebook69273.this.pendingOrigin, false, false);
                     }
                  };
                  (new android.support.v7.app.AlertDialog.Builder(Facebook69273.this)).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
               }
            }
         } else {
            callback.invoke(origin, false, false);
         }

      }
   }

   final class UrlWebViewClient extends WebViewClient {
      /**
       * Nearly every branch of handleUrlLoading and both intent helpers update this value. The
       * about:blank branch reads it to replay the previous target. It starts empty.
       */
      String lastUrl = "";

      /**
       * Failures of any URL other than startUrl are ignored. A failing start page is replaced with
       * about:blank; onPageFinished then clears history so the back key cannot return to it. Retry
       * reads startUrl when it is tapped, not when the dialog is built.
       */
      private void showErrorDialog(final WebView webView, final String failingUrl) {
         if (Facebook69273.this.startUrl != null && Facebook69273.this.startUrl.equals(failingUrl)) {
            webView.loadUrl("about:blank");
            if (Facebook69273.this.resumed && !Facebook69273.this.isFinishing()) {
               android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook69273.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                     if (Facebook69273.this.startUrl != null) {
                        webView.loadUrl(Facebook69273.this.startUrl);
                     }

                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }
      }

      /**
       * Records lastUrl before trying. Any exception from building or starting the intent becomes
       * a toast and a false result, and the sms caller ignores that result.
       */
      private boolean openExternalIntent(Uri uri, String scheme) {
         this.lastUrl = uri.toString();

         try {
            Intent intent = IntentUtils.createIntent(uri, scheme);
            Facebook69273.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            Toast.makeText(Facebook69273.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Returns true when the WebView must not load the URL itself, and false when it should.
       * Checks run in a fixed order: openable URIs, tel, sms and smsto (only when handleExternally
       * is false), mailto, geo, market and vnd.youtube. Then come the external-only branch, one
       * fixed asset URL, about:blank, and finally ordinary loading.
       */
      private boolean handleUrlLoading(WebView webView, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         if (UriUtils.isOpenableUri(uri)) {
            if (!IntentUtils.tryOpenUri(Facebook69273.this, uri)) {
               Toast.makeText(Facebook69273.this.getApplicationContext(), Facebook69273.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUri(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = uri.toString();
            return true;
         }

         if ("tel".equals(scheme)) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            this.startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.createIntent(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
            return true;
         }

         // When handleExternally is true, sms and smsto links skip this branch and reach the
         // external branch below.
         if (!Facebook69273.this.handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            this.openExternalIntent(IntentFactory.createIntent(uri, 5432), scheme);
            return true;
         }

         if ("mailto".equals(scheme)) {
            this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5418), R.string.no_email_clients_configured);
            return true;
         }

         if ("geo".equals(scheme)) {
            this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }

         if ("market".equals(scheme)) {
            this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }

         if ("vnd.youtube".equals(scheme)) {
            this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         }

         // In external mode, every remaining URL leaves the WebView, except one that
         // UriUtils.isBlockedUri flags: that returns false, so the WebView loads it.
         if (Facebook69273.this.handleExternally) {
            String webUrl = null;
            Uri webUri = null;
            openAttempt: {
               try {
                  if (UriUtils.isBlockedUri(uri)) {
                     this.lastUrl = url;
                     return false;
                  }

                  webUri = IntentFactory.toWebUri(uri);
                  webUrl = webUri.toString();
               } catch (Exception e) {
                  // A failure in the blocked check or in the conversion to a web URI skips the
                  // open attempt and goes to the toast reporting below.
                  break openAttempt;
               }

               // A missing browser app only shows a toast. The URL still counts as handled and is
               // recorded as webUrl.
               try {
                  try {
                     IntentUtils.openUrl(webView.getContext(), webUrl);
                  } catch (ActivityNotFoundException e) {
                     Toast.makeText(Facebook69273.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }

                  this.lastUrl = webUrl;
                  return true;
               } catch (Exception e) {
               }
            }

            // Opening externally failed: report the address that could not be opened
            if (UriUtils.isBlockedUri(uri)) {
               Toast.makeText(Facebook69273.this.getApplicationContext(), Facebook69273.this.getString(R.string.failed_to_open_url, UriUtils.formatDisplayUri(UriUtils.getDisplayUri(uri))), Toast.LENGTH_SHORT).show();
            } else if (webUri != null) {
               Toast.makeText(Facebook69273.this.getApplicationContext(), Facebook69273.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUri(webUri)), Toast.LENGTH_SHORT).show();
               this.lastUrl = webUrl;
               return true;
            } else {
               Toast.makeText(Facebook69273.this.getApplicationContext(), Facebook69273.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUri(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = url;
            return true;
         }

         // This exact asset directory URL is returned false so the WebView loads it itself.
         if ("file:///android_asset/webkit/".equals(url)) {
            return false;
         }

         // Navigating to about:blank replays lastUrl. If that URL used one of the listed schemes,
         // it goes through this method again, so "tel:123" reopens the dialer. Otherwise the
         // WebView loads lastUrl directly.
         if ("about:blank".equalsIgnoreCase(url)) {
            Uri previousUri = Uri.parse(this.lastUrl);
            boolean startsWithCustomScheme = false;
            if (previousUri != null) {
               String previousScheme = previousUri.getScheme();
               if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                  startsWithCustomScheme = true;
               }
            }

            if (startsWithCustomScheme) {
               this.handleUrlLoading(webView, previousUri);
            } else {
               webView.loadUrl(this.lastUrl);
            }

            return true;
         }

         // Any other URL, such as an http page, is recorded and left for the WebView to load.
         this.lastUrl = url;
         return false;
      }

      /**
       * Records lastUrl before starting the activity. If starting fails, a fallback id of 0
       * suppresses the toast; every caller shown passes a nonzero id.
       */
      private boolean startIntentWithFallback(String action, Uri url, int fallbackMessageId) {
         this.lastUrl = url.toString();

         try {
            Intent intent = new Intent(action, url);
            Facebook69273.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            if (fallbackMessageId != 0) {
               Toast.makeText(Facebook69273.this.getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
            }

            return false;
         }
      }

      public final void onLoadResource(WebView view, String url) {
      }

      /**
       * Ends the loading state, removes the spinner and flushes cookies to storage.
       */
      public final void onPageFinished(WebView view, String url) {
         Facebook69273.this.loading = false;
         if (Facebook69273.this.refreshItem != null) {
            Facebook69273.this.refreshItem.setActionView(null);
         }

         CookieSyncManager.getInstance().sync();

         // Clearing history on the blank error page keeps the back key from stepping back onto the
         // failed page or the blank page.
         if (url.equals("about:blank")) {
            view.clearHistory();
         }

      }

      /**
       * Marks loading and shows the spinner. about:blank is excluded so that an error swap keeps
       * the failed page in startUrl.
       */
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         if (!url.equals("about:blank")) {
            Facebook69273.this.startUrl = url;
         }

         Facebook69273.this.loading = true;
         Facebook69273.this.startRefreshIndicator();
      }

      /**
       * The string-based overload and the request-based overload below both route to
       * showErrorDialog, which filters by URL.
       */
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         this.showErrorDialog(view, failingUrl);
      }

      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();
         String failingUrl = request.getUrl().toString();
         this.showErrorDialog(view, failingUrl);
      }

      /**
       * The crashed WebView is destroyed and the field set to null. The null checks in onKeyDown,
       * refresh, invokeWebViewMethod and onSaveInstanceState keep later calls from touching it.
       * Returning true reports the crash as handled, so the app process is not killed.
       */
      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         if (Facebook69273.this.webView != null) {
            Facebook69273.this.webView.destroy();
            Facebook69273.this.webView = null;
         }

         return true;
      }

      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return this.handleUrlLoading(view, request.getUrl());
      }

      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         boolean handled;
         // A null or empty URL is consumed by returning true and stored as lastUrl, so nothing
         // loads.
         if (url != null && !url.equals("")) {
            handled = this.handleUrlLoading(view, Uri.parse(url));
         } else {
            this.lastUrl = url;
            handled = true;
         }

         return handled;
      }
   }
}
