/*
 * Stand-in for the Android host's PDF renderer (tests and the start command only): Robolectric
 * shadow of PdfDocument, which PrintedPdfDocument extends and which has no native document here.
 * It is no PDF writer: a page's canvas is a real Canvas on a white bitmap of the page's size, and
 * writeTo writes the finished pages out one after another, each as a PNG image.
 */
package ru.synotor.mobile.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class PdfDocumentShadow {
    private final List<Bitmap> finished = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        finished.add(current);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) {
        for (Bitmap page : finished)
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    @Implementation
    protected void close() {
        finished.clear();
    }
}
