/*
 * A text span that draws and measures its range in one given typeface and switches on subpixel
 * text positioning.
 */
package ru.synotor.mobile.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {
    public final Typeface typeface;

    public TypefaceSpan(Context context, Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(typeface);
        // Both methods apply the same typeface and flag, so measured widths match the drawn
        // glyphs.
        int flags = ds.getFlags();
        flags |= Paint.SUBPIXEL_TEXT_FLAG;
        ds.setFlags(flags);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        int flags = paint.getFlags();
        flags |= Paint.SUBPIXEL_TEXT_FLAG;
        paint.setFlags(flags);
    }
}
