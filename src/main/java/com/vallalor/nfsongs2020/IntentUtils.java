/*
 * Starts other apps for links: plain view intents, message intents for sms links, and the intents
 * encoded in intent: or android-app: links.
 */
package com.vallalor.nfsongs2020;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Hands links to other apps. */
final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Opens url in the app that views it (a browser for a web page). Throws
     * ActivityNotFoundException when no app takes it.
     */
    static void openUrl(Context context, String url) {
        // The url is not checked here; whatever Uri.parse makes of it is what the resolved app
        // receives.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent for a link of this scheme: sms and smsto write a message, any other is viewed. */
    static Intent createIntent(Uri uri, String scheme) {
        // sms and smsto get SENDTO, which opens a compose screen addressed to the number; the
        // comparison is case-sensitive, so the scheme must come as written.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Starts the intent an intent: or android-app: link describes. False when the link cannot be
     * read as an intent or no app takes it.
     */
    static boolean tryOpenUri(Context context, Uri uri) {
        // android-app: links are parsed by their own scheme rule; every other link is read as
        // intent: syntax.
        int flags = "android-app".equals(uri.getScheme()) ? Intent.URI_ANDROID_APP_SCHEME : Intent.URI_INTENT_SCHEME;
        try {
            // A page's link may only reach what a browser could: no named component.
            Intent intent = Intent.parseUri(uri.toString(), flags).addCategory(Intent.CATEGORY_BROWSABLE);
            // With component and selector cleared, only the action, data and categories choose the
            // app.
            intent.setComponent(null);
            intent.setSelector(null);
            context.startActivity(intent);
            return true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            return false;
        }
    }
}
