/*
 * getToolbarThemeResId finds the theme that an attribute points to, createThemedContext lays it
 * over a context, and the resolve and derive helpers read colorPrimary or textColorPrimary from
 * that layered context. contrastColor and fade then work on plain ARGB ints.
 */
package com.talnolix.balkisee;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screens' controls, taken from the activity theme and from the theme that its
 * toolbar_theme attribute names.
 */
final class ThemeUtils {
    /** The theme resource that attr names in the context's theme; 0 when there is none. */
    static int getToolbarThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource; an attribute
        // holding a literal value leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int themeRes) {
        // The wrapper copies the context's theme and applies themeRes over it, so attributes
        // themeRes does not set keep the activity theme's values.
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context themed) {
        return resolveColorAttr(themed, android.R.attr.textColorPrimary);
    }

    /** Halfway between the themed context's colorPrimary and color. */
    static int deriveSecondaryColor(Context themed, int color) {
        return fade(resolveColorAttr(themed, R.attr.colorPrimary), color);
    }

    /** The colour that attr holds in the context's theme; 0 when it holds none. */
    static int resolveColorAttr(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // Index 0 is the only requested attribute; the default 0 is fully transparent black.
        int color = array.getColor(0, 0);
        // Returns the array to the shared pool, so it must come after the read.
        array.recycle();
        return color;
    }

    /** colorPrimary of the context's theme with themeRes applied over it. */
    static int resolveColorRes(Context context, int themeRes) {
        return resolveColorAttr(createThemedContext(context, themeRes), R.attr.colorPrimary);
    }

    /** Black on a light colour, white on a dark one. */
    static int contrastColor(int color) {
        // Example: white has luminance 1.0 and gets BLACK; 0xFF808080 has about 0.22 and gets
        // WHITE.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The 50 % blend of the two colours. */
    static int fade(int toolbarColor, int iconColor) {
        // Each channel is averaged and truncated, e.g. black with white gives 0xFF7F7F7F.
        return ColorUtils.blendARGB(toolbarColor, iconColor, 0.5f);
    }
}
