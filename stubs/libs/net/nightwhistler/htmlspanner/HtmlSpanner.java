/*
 * Stand-in for HtmlSpanner (NightWhistler): turns HTML into styled text, loading images through the
 * given image getter. Built on the platform's HTML parser, with line breaks kept as written.
 */
package net.nightwhistler.htmlspanner;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

public class HtmlSpanner {

    private final Html.ImageGetter imageGetter;

    public HtmlSpanner(Html.ImageGetter imageGetter) {
        this.imageGetter = imageGetter;
    }

    public Spannable fromHtml(String html) {
        SpannableStringBuilder builder = new SpannableStringBuilder(
                Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_COMPACT, imageGetter, null));
        // the platform parser ends block elements with new lines; a trailing one is dropped
        int end = builder.length();
        while (end > 0 && builder.charAt(end - 1) == '\n') {
            end--;
        }
        builder.delete(end, builder.length());
        return builder;
    }
}
