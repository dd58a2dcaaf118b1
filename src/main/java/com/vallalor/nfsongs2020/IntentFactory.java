/*
 * Turns a phone number or an existing link into the Uri that an outside app is started with, and
 * checks that a link meant for a browser is plain http or https.
 */
package com.vallalor.nfsongs2020;

import android.net.Uri;

/**
 * Builds the data address of an intent that hands a link to another app. The kind, as
 * Facebook69273 passes it, names the app the link is for: 5432 the dialer (a number), a
 * messaging app (sms, smsto) or the app store (market); 5418 a mail or map app (mailto, geo);
 * 5383 the YouTube app (vnd.youtube).
 */
final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The dialer's tel: address for a number (kind 5432). Built from parts, so '#' and other signs
     * of the number are encoded and reach the dialer as characters of the number.
     */
    static Uri createIntent(String phoneNumber, int kind) {
        // The number is the scheme-specific part, e.g. "*21#" becomes tel:*21%23.
        return createIntent(Uri.fromParts("tel", phoneNumber, null), kind);
    }

    /**
     * The address for an app of the given kind. Each of these apps reads its own scheme's link
     * whole (an sms body, a mail subject, a map query, a store id, a video id), so the link is
     * handed over as the page gave it.
     */
    static Uri createIntent(Uri uri, int kind) {
        // The kind does not change the result: every kind gets the link back unchanged.
        return uri;
    }

    /**
     * The web form (http or https, scheme in lower case) of a link to open in a browser.
     * Throws IllegalArgumentException for a link that has none.
     */
    static Uri toWebUri(Uri uri) {
        Uri web = uri.normalizeScheme();
        String scheme = web.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("Not a web address: " + uri);
        }
        return web;
    }
}
