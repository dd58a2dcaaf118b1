/*
 * Resolves attributes against a context's theme, and builds overlay contexts whose colours the
 * other helpers then read.
 */
package com.vallalor.nfsongs2020;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    /**
     * The colour a theme attribute holds, or 0 when it holds none.
     */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The final true follows references, so an attribute that points at another attribute ends
        // at the real value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute names a colour resource, possibly a state
        // list, whose default colour is taken; otherwise data holds the colour literal.
        if (0 != value.resourceId) {
            return context.getResources().getColorStateList(value.resourceId, context.getTheme())
                .getDefaultColor();
        }
        // A resolved colour of transparent black also returns 0, the same value as an unresolved
        // attribute.
        return value.data;
    }

    /**
     * The style resource a theme attribute points at, or 0.
     */
    static int resolveThemeRef(Context context, int attr) {
        TypedValue value = new TypedValue();
        // When the attribute is unresolved, the resource id is ignored and 0 is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the given style laid over it.
     */
    static Context resolveThemeStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The primary text colour of a themed context.
     */
    static int getForeground(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour halfway between the given one and the themed context's bar colour: what an
     * inactive control looks like on that bar.
     */
    static int blendColor(Context themed, int color) {
        // Each channel is averaged with integer division. For example, opaque white with opaque
        // black gives alpha (255+255)/2=255 and each colour (255+0)/2=127, which is 0xFF7F7F7F.
        int background = getThemeColor(themed, R.attr.colorPrimary);
        return Color.argb(
            (Color.alpha(color) + Color.alpha(background)) / 2,
            (Color.red(color) + Color.red(background)) / 2,
            (Color.green(color) + Color.green(background)) / 2,
            (Color.blue(color) + Color.blue(background)) / 2);
    }
}
