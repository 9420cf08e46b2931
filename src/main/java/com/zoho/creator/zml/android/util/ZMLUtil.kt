/*
 * Stateless helpers shared by ZML parsing and rendering. Size strings are read by their leading
 * number, and dp and sp are turned into pixels with the system display metrics. Colour strings
 * fall back to a default when unreadable. Backgrounds are built from GradientDrawable,
 * ShapeDrawable, LayerDrawable and RippleDrawable. Text helpers place strings by their digit
 * height. XML helpers parse a ZML string into a DOM tree with blank text removed and pick out a
 * page made of a single element. Only the compiled regex is kept; every metric is read again from
 * Resources.getSystem().
 */
package com.zoho.creator.zml.android.util

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.Shape
import android.net.Uri
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.zoho.creator.zml.android.model.PageElement
import com.zoho.creator.zml.android.model.PageElementContainer
import com.zoho.creator.zml.android.model.PageSnippet
import com.zoho.creator.zml.android.model.ZMLPage
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.xml.sax.InputSource
import java.io.StringReader
import java.net.URLDecoder
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.roundToInt

/**
 * Helpers shared by the ZML parser and renderer: value parsing, unit conversion, colours,
 * drawables and text drawing.
 */
object ZMLUtil {

    /**
     * Turns on logging of widget URLs and WebView debugging.
     */
    const val IS_DEBUG_MODE = false

    /**
     * Black with alpha 0x33, that is 51 of 255.
     */
    private const val RIPPLE_COLOR = 0x33000000

    /**
     * An optional sign, then digits with an optional point and fraction, or a point and fraction,
     * after optional white space; "12.5px" matches "12.5", "-.5" matches "-.5", "px12" does not
     * match.
     */
    private val NUMBER_PREFIX = Regex("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)")

    /**
     * Read from Resources.getSystem() on every use, so these are system metrics, not those of any
     * Context.
     */
    private val displayMetrics get() = Resources.getSystem().displayMetrics

    val deviceWidth: Int
        get() = displayMetrics.widthPixels

    val deviceHeight: Int
        get() = displayMetrics.heightPixels

    fun getDeviceScale(): Float = displayMetrics.density

    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 is 27.5, which becomes 28.
     */
    fun dpToPx(dp: Float): Int = (dp * displayMetrics.density).roundToInt()

    /**
     * The sp unit applies the font scale as well as density; density 2 with font scale 1.3 turns
     * 10sp into 26.
     */
    fun spToPx(sp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics).roundToInt()

    /**
     * Reads the number at the start of a size such as "120", "120px" or "40%" as dp and returns
     * pixels; anything without a leading number gives the default.
     */
    fun stringToPX(value: String?, defaultValue: Int): Int {
        // Fractions last until dpToPx rounds: "1.5" at density 3 is 4.5, which becomes 5.
        val number = leadingNumber(value) ?: return defaultValue
        return dpToPx(number.toFloat())
    }

    fun stringToFloat(value: String?, defaultValue: Float): Float =
        leadingNumber(value)?.toFloat() ?: defaultValue

    /**
     * The Double is cut toward zero: "7.9" gives 7 and "-7.9" gives -7.
     */
    fun stringToInt(value: String?, defaultValue: Int): Int =
        leadingNumber(value)?.toInt() ?: defaultValue

    fun stringToDouble(value: String?, defaultValue: Double): Double =
        leadingNumber(value) ?: defaultValue

    /**
     * The pattern is anchored, so only a number at the very start counts; trim removes the white
     * space the pattern lets through, and a match such as "5." still converts.
     */
    private fun leadingNumber(value: String?): Double? {
        if (value == null) return null
        return NUMBER_PREFIX.find(value)?.value?.trim()?.toDoubleOrNull()
    }

    /**
     * Unlike stringToInt, the whole value must be a whole number.
     */
    fun toInt(value: String?, defaultValue: Int): Int = value?.trim()?.toIntOrNull() ?: defaultValue

    /**
     * Only "true" in any letter case, after trimming, gives true; null and everything else give
     * false.
     */
    fun toBoolean(value: String?): Boolean = value?.trim().toBoolean()

    /**
     * Falls back to transparent, which isTransparentColor reports as such because its alpha is 0.
     */
    fun getColor(value: String?): Int = getColor(value, Color.TRANSPARENT)

    /**
     * Accepts "#rgb", "#rrggbb", "#aarrggbb", "rgb(r, g, b)", "rgba(r, g, b, a)" with a from 0 to
     * 1, "transparent" and the colour names Color.parseColor knows.
     */
    fun getColor(value: String?, defaultColor: Int): Int {
        // Locale.ROOT keeps names and hex digits the same under any default locale.
        val color = value?.trim()?.lowercase(Locale.ROOT)
        if (color.isNullOrEmpty()) {
            return defaultColor
        }
        return try {
            when {
                color == "transparent" -> Color.TRANSPARENT
                // Short hex doubles each digit: "#f0a" becomes "#ff00aa".
                color.startsWith("#") && color.length == 4 ->
                    Color.parseColor("#" + color.substring(1).map { "$it$it" }.joinToString(""))
                // The text inside the brackets is split on commas; "rgba(255, 0, 0, 0.5)" gives
                // red 255 and alpha 128, since 0.5 x 255 = 127.5 rounds up.
                color.startsWith("rgb") -> {
                    val parts = color.substringAfter("(").substringBefore(")").split(",").map { it.trim() }
                    val alpha = if (parts.size > 3) (parts[3].toFloat() * 255).roundToInt() else 255
                    Color.argb(alpha, parts[0].toFloat().roundToInt(), parts[1].toFloat().roundToInt(), parts[2].toFloat().roundToInt())
                }
                else -> Color.parseColor(color)
            }
        } catch (e: IllegalArgumentException) {
            // Bad numbers throw NumberFormatException, an IllegalArgumentException, and so do
            // names parseColor doesn't know; too few parts throw IndexOutOfBoundsException. All of
            // these give the default.
            defaultColor
        } catch (e: IndexOutOfBoundsException) {
            defaultColor
        }
    }

    /**
     * Only alpha counts, whatever the RGB values are.
     */
    fun isTransparentColor(color: Int): Boolean = Color.alpha(color) == 0

    /**
     * Locale.US keeps a decimal point: opaque red gives "rgba(255,0,0,1.00)".
     */
    fun getRGBColorString(color: Int): String =
        String.format(
            Locale.US, "rgba(%d,%d,%d,%.2f)",
            Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f
        )

    fun setAlphaToColor(color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha)

    /**
     * Flips the lightness and keeps hue, saturation and alpha, so white turns black, black turns
     * white and strong colours stay close to themselves.
     */
    fun getDarkModeColor(color: Int): Int {
        // Transparent colours come back unchanged.
        if (isTransparentColor(color)) {
            return color
        }
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        // Lightness L becomes 1 - L: a light grey at 0.9 turns to 0.1, and a colour at 0.5 keeps
        // its lightness.
        hsl[2] = 1f - hsl[2]
        // HSLToColor returns an opaque colour, so the original alpha is put back.
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), Color.alpha(color))
    }

    /**
     * One radius rounds every corner; eight values give the x and y radius of each corner, from
     * the top left going clockwise. A stroke colour that is not transparent draws a 1dp border.
     */
    fun getGradientDrawable(color: Int, strokeColor: Int, vararg radii: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            // Values past eight are dropped by copyOf(8); with one to seven values only the first
            // is used, and with none the corners stay square.
            if (radii.size >= 8) {
                cornerRadii = radii.copyOf(8)
            } else if (radii.isNotEmpty()) {
                cornerRadius = radii[0]
            }
            if (!isTransparentColor(strokeColor)) {
                // The stroke width is fixed at 1dp; callers choose only its colour.
                setStroke(dpToPx(1), strokeColor)
            }
        }

    /**
     * The white rounded mask only limits the ripple to the same corners; its own colour is not
     * drawn.
     */
    fun getRoundedSelector(rippleColor: Int, content: Drawable?, vararg radii: Float): Drawable =
        RippleDrawable(
            ColorStateList.valueOf(rippleColor), content,
            getGradientDrawable(Color.WHITE, Color.TRANSPARENT, *radii)
        )

    /**
     * Without a shape the ripple fills the view's bounds.
     */
    fun getRippleDrawable(content: Drawable?, mask: Shape?): Drawable =
        RippleDrawable(
            ColorStateList.valueOf(RIPPLE_COLOR), content,
            if (mask != null) ShapeDrawable(mask) else ColorDrawable(Color.WHITE)
        )

    /**
     * A borderless ripple spreads in a circle past the view; otherwise it is cut to an oval.
     */
    fun getCircleSelector(rippleColor: Int, isBorderless: Boolean, content: Drawable?): Drawable =
        RippleDrawable(
            ColorStateList.valueOf(rippleColor), content,
            if (isBorderless) null else ShapeDrawable(OvalShape())
        )

    /**
     * For devices without elevation: a rounded background over a band of shadow colour that
     * shows on the gravity side.
     */
    fun getBackgroundWithShadow(
        view: View, backgroundColor: Int, cornerRadius: Float,
        shadowColor: Int, elevation: Int, shadowGravity: Int
    ): Drawable {
        // Layer 0 is the shadow and layer 1 the background drawn over it, both with the same
        // corner radius.
        val layers = LayerDrawable(
            arrayOf<Drawable>(
                getGradientDrawable(shadowColor, Color.TRANSPARENT, cornerRadius),
                getGradientDrawable(backgroundColor, Color.TRANSPARENT, cornerRadius)
            )
        )
        // Only TOP or BOTTOM moves the background; elevation 6 with BOTTOM insets layer 1 by 6px
        // at the bottom, leaving a 6px band of shadow colour. Any other gravity covers the shadow
        // fully.
        val top = if (shadowGravity == Gravity.TOP) elevation else 0
        val bottom = if (shadowGravity == Gravity.BOTTOM) elevation else 0
        layers.setLayerInset(1, 0, top, 0, bottom)
        return layers
    }

    /**
     * Legacy mode separates block elements such as paragraphs with blank lines.
     */
    fun fromHTML(value: String): Spanned = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)

    /**
     * Rebuilds the query so that its names and values are encoded, e.g. "a b" becomes "a%20b".
     */
    fun getUrlWithEncodedQuery(url: String): String {
        // getQueryParameters returns decoded values, and appendQueryParameter encodes them again.
        val uri = Uri.parse(url)
        // For opaque URIs such as mailto: reading queryParameterNames throws, so the short-circuit
        // returns them unchanged, as it does URLs without a query.
        if (uri.isOpaque || uri.queryParameterNames.isEmpty()) {
            return url
        }
        // clearQuery keeps scheme, authority, path and fragment. Names come back in the order they
        // first appear, so "a=1&b=2&a=3" becomes "a=1&a=3&b=2".
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            for (value in uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value)
            }
        }
        return builder.build().toString()
    }

    fun getGlideInstance(context: Context): RequestManager = Glide.with(context)

    /**
     * A value that is not validly encoded is returned as it is.
     */
    fun getURLDecodedValue(value: String): String =
        try {
            // Form decoding turns "+" into a space and "%41" into "A"; a stray "%" as in "100%"
            // throws, and the input is returned.
            URLDecoder.decode(value, "UTF-8")
        } catch (e: IllegalArgumentException) {
            value
        }

    fun isEmptyList(list: List<*>?): Boolean = list.isNullOrEmpty()

    /**
     * A null array or an index out of range, negative included, gives the default.
     */
    fun getFloatFromArray(array: FloatArray?, index: Int, defaultValue: Float): Float =
        array?.getOrNull(index) ?: defaultValue

    /**
     * A null element at a valid index also gives the default, because ?: cannot tell it from a
     * missing one.
     */
    fun <T> getValueFromList(list: List<T>?, index: Int, defaultValue: T?): T? =
        list?.getOrNull(index) ?: defaultValue

    fun getFloatArrayFromList(list: List<Float>): FloatArray = list.toFloatArray()

    /**
     * Ascent is negative, so ascent -20 and descent 5 give a line height of 25.
     */
    fun getLineHeight(paint: Paint): Float = paint.fontMetrics.let { it.descent - it.ascent }

    /**
     * The height of the digits alone, without the room kept for accents and descenders.
     */
    fun getNumericLineHeight(paint: Paint): Float = calcTextHeight(paint, "0123456789")

    fun getLineWidth(text: String, paint: Paint): Float = paint.measureText(text)

    /**
     * Tight bounds of the glyphs as drawn, unlike the font-wide ascent and descent that
     * getLineHeight uses.
     */
    fun calcTextHeight(paint: Paint, text: String): Float {
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        return bounds.height().toFloat()
    }

    /**
     * Draws text so that the point (x, y) sits at the given fraction of its width and of its
     * digit height: 0, 0 puts the text's top left at the point, 0.5, 0.5 centres it, whatever the
     * paint's own alignment. Text wider than a maxWidth of 0 or more is cut short with an
     * ellipsis; a negative maxWidth sets no limit.
     */
    fun drawValue(
        canvas: Canvas, text: String, x: Float, y: Float,
        xAnchor: Float, yAnchor: Float, paint: Paint, maxWidth: Int
    ) {
        // The alignment is saved and restored, since left below is worked out for left-aligned
        // text.
        val align = paint.textAlign
        paint.textAlign = Paint.Align.LEFT
        // The width test uses the whole text; ellipsize then fits the text and its ellipsis within
        // maxWidth.
        val value = if (maxWidth >= 0 && paint.measureText(text) > maxWidth) {
            TextUtils.ellipsize(text, TextPaint(paint), maxWidth.toFloat(), TextUtils.TruncateAt.END).toString()
        } else {
            text
        }
        // Text 80 wide at x 100 with xAnchor 0.5 starts at 60.
        val left = x - paint.measureText(value) * xAnchor
        val height = getNumericLineHeight(paint)
        // drawText takes the baseline: y - height x yAnchor is the top of the digits, and adding
        // height moves down to their bottom; height 20, y 50 and yAnchor 0.5 give baseline 60, so
        // the digits span 40 to 60.
        canvas.drawText(value, left, y - height * yAnchor + height, paint)
        paint.textAlign = align
    }

    /**
     * Parses XML text; text that is not well-formed raises ZMLException 501.
     */
    @Throws(ZMLException::class)
    fun stringToDocument(xml: String): Document? =
        try {
            // A new factory and builder for each call, with default settings, so namespaces are
            // not processed.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
        } catch (e: Exception) {
            // Every failure, builder setup included, becomes code 501 and keeps the original
            // message.
            throw ZMLException(501, e.message)
        }

    /**
     * The root element of the XML with blank text left out, or null when the XML is not
     * well-formed.
     */
    fun stringToNode(xml: String): Node? =
        try {
            val document = stringToDocument(xml)
            // Blank text between tags is removed first, so callers walking the children see only
            // elements and real text.
            removeEmptyTextnode(document)
            document?.documentElement
        } catch (e: ZMLException) {
            // Parse failures end here, and callers see only null.
            null
        }

    /**
     * Removes every text node that holds only white space, at any depth; CDATA is kept.
     */
    fun removeEmptyTextnode(node: Node?) {
        // A null node or one without children returns at once.
        var child = node?.firstChild
        while (child != null) {
            // next is read before a possible removal, because a removed node is no longer linked
            // to its siblings.
            val next = child.nextSibling
            if (child.nodeType == Node.TEXT_NODE && child.nodeValue.isBlank()) {
                // node is not null here, because child came from its firstChild.
                node!!.removeChild(child)
            } else {
                // Every node kept is walked in turn, so blank text is removed at any depth.
                removeEmptyTextnode(child)
            }
            child = next
        }
    }

    /**
     * The only element of a page built of one row holding one column holding one element, else
     * null.
     */
    fun getSingleElementInstance(page: ZMLPage): PageElement? {
        // singleOrNull gives null for no rows as well as for several.
        val row = page.pageRows.singleOrNull() ?: return null
        if (row.childCount != 1) return null
        // The row's only child must be a container; any other element fails the test.
        val column = row.getChildElement(0) as? PageElementContainer ?: return null
        return if (column.childCount == 1) column.getChildElement(0) else null
    }

    /**
     * Also null when the single element is not a snippet.
     */
    fun getSingleSnippet(page: ZMLPage): PageSnippet? = getSingleElementInstance(page) as? PageSnippet
}
