/*
 * Tests how the Facebook69273 web screen routes URLs, handles load errors and handles a lost
 * renderer. The activity is fully set up by Robolectric. The WebViewClient it installed is taken
 * from the WebView's shadow, and its callbacks are called directly, outside any real page load. A
 * true result from shouldOverrideUrlLoading means the WebView does not load the URL itself.
 * Started activities are read from the activity's shadow, and toasts through ShadowToast.
 */
package com.vallalor.nfsongs2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    private Facebook69273 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Facebook69273.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    private Intent nextStarted() {
        // Each call takes the next intent off the queue, and gives null when no activity was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensTheContentPage() {
        assertEquals(activity.getString(R.string.Facebook69273_webview_content), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void schemeLinksGoToTheirApps() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:*100#"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent keeps the *100# code as given, in the scheme-specific part.
        assertEquals("*100#", dial.getData().getSchemeSpecificPart());

        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5550100"));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:5550100", sms.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=Paris"));
        assertEquals("geo:0,0?q=Paris", nextStarted().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://page/1#Intent;scheme=fb;package=com.facebook.katana;end"));
        Intent app = nextStarted();
        assertEquals("com.facebook.katana", app.getPackage());
        assertEquals("fb://page/1", app.getDataString());

        // From here, starting an activity that nothing resolves throws, so the next two links go
        // down the screen's error path and show toasts.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent:#Intent;action=nothing.takes.this;end"));
        // For an intent link that cannot be opened, the toast names only the scheme, intent:, not
        // the whole URL.
        assertEquals(activity.getString(R.string.failed_to_open_url, "intent:"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalModeOpensWebLinksAndKeepsBlockedOnes() throws Exception {
        // The field is private, so it is set through reflection.
        Field handleExternally = Facebook69273.class.getDeclaredField("handleExternally");
        handleExternally.setAccessible(true);
        handleExternally.setBoolean(activity, true);

        // Asset pages stay inside the WebView even in external mode: false is returned and no
        // intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Facebook69273/a.html"));
        assertEquals(null, nextStarted());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/a"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        // An sms link has no web form: it is reported, not loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5550100"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "sms:5550100"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutBlankReplaysTheLastUrl() {
        // This URL is left to the WebView, and the screen remembers it as the last one.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
        // about:blank is not loaded; the remembered URL is loaded again instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("https://example.com/next", shadowOf(webView).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, "tel:5550100");
        nextStarted();
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        // When the last link was sent to another app, about:blank sends the same dial intent again
        // rather than loading a page.
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
    }

    @Test
    public void failedMainPageOffersRetry() {
        String page = "https://example.com/down";
        // The error only counts as a main-page failure because it is for the URL just started.
        client.onPageStarted(webView, page, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no network", page);
        // The failed page is replaced by about:blank, so the WebView's own error page never shows.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry's reload is checked only after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesTheScreen() {
        // Returning true reports the crash as handled, so the app keeps running, and a null detail
        // is accepted.
        assertTrue(client.onRenderProcessGone(webView, null));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A full down-up back press finishes the activity, where it would otherwise act on the
        // dead WebView.
        assertTrue(activity.isFinishing());
    }
}
