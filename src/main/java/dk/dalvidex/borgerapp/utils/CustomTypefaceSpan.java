/*
 * Text span that applies a typeface loaded from the app's assets, caching loaded fonts by name in
 * one static LRU cache of 12 entries shared by every span, so repeated spans reuse the same
 * Typeface.
 */
package dk.dalvidex.borgerapp.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class CustomTypefaceSpan extends MetricAffectingSpan {

    private Typeface typeface;
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    /**
     * Custom Typeface span
     *
     * @param context  Context
     * @param fontName String
     */
    public CustomTypefaceSpan(Context context, String fontName) {
        typeface = typefaceCache.get(fontName);
        if (typeface == null) {
            // The font name is used unchanged as the asset path.
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format("%s", fontName));
            typefaceCache.put(fontName, typeface);
        }
    }

    @Override
    public final void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        // Measure and draw set the same typeface and flag, so measured widths match what is drawn.
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public final void updateMeasureState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
