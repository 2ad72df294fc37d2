/*
 * Static helpers that read colours and resource ids from a Context's theme and derive ARGB colours
 * from other colours; no call keeps any state.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtil {

    private ThemeUtil() {
    }

    /**
     * The colour that the theme attribute holds, or 0 when it holds none.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at a colour resource yields
        // the colour itself in data; a result of 0 is also transparent black.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return 0;
    }

    /**
     * The resource id that the theme attribute points at, or 0.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false leaves a reference unresolved, so data is the id it names; an inline value
        // such as a literal colour gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * The primary text colour of a theme overlay, such as the toolbar's.
     */
    public static int themeResource(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
        // White when the style sets no textColorPrimary; recycle hands the pooled array back and
        // must come after the read.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only brightness drops: a V of 1.0 becomes 0.8, while hue, saturation and alpha stay as
        // they were.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * The colour halfway between the two.
     */
    public static int blendColors(int color1, int color2) {
        // Each channel is an integer mean rounded down, so red 255 and red 0 give 127.
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
