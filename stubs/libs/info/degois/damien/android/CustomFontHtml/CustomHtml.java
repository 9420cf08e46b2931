/*
 * Stand-in for CustomFontHtml's CustomHtml: HTML to styled text like android.text.Html, where a
 * font face named in the HTML (<font face="..">) is drawn with the typeface the font loader gives
 * for that name.
 */
package info.degois.damien.android.CustomFontHtml;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.TypefaceSpan;

public class CustomHtml {

    /** Gives the typeface of a font face name, or null when it has none. */
    public interface FontLoader {
        Typeface getFont(String name);
    }

    private CustomHtml() {
    }

    public static Spanned fromHtml(String source, int flags, FontLoader fontLoader, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        Spanned spanned = Html.fromHtml(source == null ? "" : source, flags, imageGetter, tagHandler);
        if (fontLoader == null) {
            return spanned;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        for (TypefaceSpan span : builder.getSpans(0, builder.length(), TypefaceSpan.class)) {
            Typeface typeface = span.getFamily() == null ? null : fontLoader.getFont(span.getFamily());
            if (typeface != null) {
                int start = builder.getSpanStart(span);
                int end = builder.getSpanEnd(span);
                builder.removeSpan(span);
                builder.setSpan(new FontSpan(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    private static class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            paint.setTypeface(typeface);
        }
    }
}
