/*
 * Loads four typefaces from font files in the app's assets on first request and caches each in a
 * static field, so later calls return the same Typeface without reading the asset again.
 */
package ru.synotor.mobile.utils;

import android.content.Context;
import android.graphics.Typeface;

public class CustomFonts {
    public static Typeface logoTypeface;
    public static Typeface textTypeface;
    public static Typeface asteriskTypeface;
    public static Typeface digitalTypeface;

    public static Typeface getTypefaseForLogo(Context context){
        // Only the first call's context is used for loading; later calls ignore their context.
        if (logoTypeface == null){
            logoTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/exo.otf");
        }

        return logoTypeface;
    }

    public static Typeface getTypefaseForText(Context context){
        if (textTypeface == null){
            textTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/myriadpro.otf");
        }

        return textTypeface;
    }

    public static Typeface getTypefaseForAsterisk(Context context){
        if (asteriskTypeface == null){
            asteriskTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/optima.ttf");
        }

        return asteriskTypeface;
    }

    public static Typeface getTypefaseForDigital(Context context){
        if (digitalTypeface == null){
            digitalTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/display.ttf");
        }

        return digitalTypeface;
    }
}
