/*
 * Static helpers that sort link schemes and format addresses and phone numbers for display.
 */
package com.vallalor.nfsongs2020;

import android.net.Uri;

/** Rules on the links a web page follows: which leave the page and how they are shown. */
final class UriUtils {
    /** A shown address longer than this is cut, so that a message stays readable. */
    private static final int MAX_DISPLAY_LENGTH = 64;

    private UriUtils() {
    }

    /**
     * True for a link that describes an app's intent instead of a page (intent: and
     * android-app:); the WebView cannot load it, IntentUtils.tryOpenUri starts it.
     */
    static boolean isOpenableUri(Uri uri) {
        String scheme = uri.getScheme();
        // The literals are on the left, so a Uri without a scheme (null) simply gives false.
        return "intent".equals(scheme) || "android-app".equals(scheme);
    }

    /**
     * True for an address only the WebView itself can load (about:, javascript:, data:, blob:,
     * file:): it is never handed to another app.
     */
    static boolean isBlockedUri(Uri uri) {
        String scheme = uri.getScheme();
        return "about".equals(scheme) || "javascript".equals(scheme) || "data".equals(scheme)
                || "blob".equals(scheme) || "file".equals(scheme);
    }

    /** The address as a person reads it: decoded, without its fragment (e.g. an intent's #Intent;…;end). */
    static String getDisplayUri(Uri uri) {
        // getSchemeSpecificPart is the decoded text between the scheme and any '#', which is why
        // the fragment drops out.
        return uri.getScheme() + ":" + uri.getSchemeSpecificPart();
    }

    /** A shown address cut to MAX_DISPLAY_LENGTH characters, ending in an ellipsis when cut. */
    static String formatDisplayUri(String displayUri) {
        if (displayUri.length() <= MAX_DISPLAY_LENGTH) {
            return displayUri;
        }
        // MAX_DISPLAY_LENGTH - 1 characters plus the ellipsis keeps the result at exactly 64. For
        // example, a 100-character address becomes 63 characters plus "…".
        return displayUri.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * The number a tel: link dials, decoded. A '#' (as in USSD codes, tel:*100#) parses as the
     * fragment, so it is put back; a tel:// form loses its slashes.
     */
    static String getPhoneNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        String fragment = uri.getFragment();
        // The fragment is rejoined with the '#' that parsing removed. For example, "tel:*100#2"
        // comes back as "*100#2".
        return fragment == null ? number : number + "#" + fragment;
    }
}
