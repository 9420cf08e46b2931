/*
 * Turns a parsed ZML page model into an Android view tree, and later refreshes parts of that tree.
 * getPageView walks the page's rows, and getElementView sends each element, by its class, to a
 * builder; the row, column and panel builders call back into it, so nesting in the model becomes
 * nesting in views. Builders tag views with their element instance, element id and
 * field-placeholder keys, and doActionsForRelatedElementsRefresh later walks those tags to show
 * loaders, refresh embeds or rebuild one element in place. The optional zmlHelper is asked first
 * for URLs, typefaces, embeds and actions, with built-in fallbacks when it is absent. fieldTags is
 * the one piece of mutable state the builders share; it is filled while a panel is built and
 * stored on the panel root.
 */
package com.zoho.creator.zml.android.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.BarLineChartBase
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.FunnelChart
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.PieRadarChartBase
import com.github.mikephil.charting.charts.RadarChart
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendData
import com.github.mikephil.charting.components.TooltipMarker
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.FunnelDataSet
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.data.RadarData
import com.github.mikephil.charting.data.RadarDataSet
import com.github.mikephil.charting.data.RadarEntry
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.data.ScatterDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.github.mikephil.charting.utils.Utils
import com.zoho.creator.zml.android.R
import com.zoho.creator.zml.android.ZMLBuilderProperties
import com.zoho.creator.zml.android.interfaces.TypefaceProvider
import com.zoho.creator.zml.android.interfaces.ZMLHelper
import com.zoho.creator.zml.android.model.BackgroundImage
import com.zoho.creator.zml.android.model.ChartSeries
import com.zoho.creator.zml.android.model.FontFamily
import com.zoho.creator.zml.android.model.FontInfo
import com.zoho.creator.zml.android.model.FontStyle
import com.zoho.creator.zml.android.model.PageAction
import com.zoho.creator.zml.android.model.PageButton
import com.zoho.creator.zml.android.model.PageChart
import com.zoho.creator.zml.android.model.PageColumn
import com.zoho.creator.zml.android.model.PageElement
import com.zoho.creator.zml.android.model.PageElementContainer
import com.zoho.creator.zml.android.model.PageEmbed
import com.zoho.creator.zml.android.model.PageGauge
import com.zoho.creator.zml.android.model.PageImage
import com.zoho.creator.zml.android.model.PagePanel
import com.zoho.creator.zml.android.model.PageRow
import com.zoho.creator.zml.android.model.PageSearch
import com.zoho.creator.zml.android.model.PageSnippet
import com.zoho.creator.zml.android.model.PageText
import com.zoho.creator.zml.android.model.PageWidget
import com.zoho.creator.zml.android.model.RelatedElement
import com.zoho.creator.zml.android.model.TextStyle
import com.zoho.creator.zml.android.model.Title
import com.zoho.creator.zml.android.model.Viewer
import com.zoho.creator.zml.android.model.ZMLPage
import com.zoho.creator.zml.android.parser.ZMLParser
import com.zoho.creator.zml.android.ui.gauge.AbstractGaugeView
import com.zoho.creator.zml.android.ui.gauge.CircleGaugeView
import com.zoho.creator.zml.android.ui.gauge.LineGaugeView
import com.zoho.creator.zml.android.ui.gauge.NeedleIndicator
import com.zoho.creator.zml.android.util.CustomButton
import com.zoho.creator.zml.android.util.CustomDialog
import com.zoho.creator.zml.android.util.CustomFrameLayout
import com.zoho.creator.zml.android.util.CustomImageView
import com.zoho.creator.zml.android.util.CustomLinearLayout
import com.zoho.creator.zml.android.util.CustomRelativeLayout
import com.zoho.creator.zml.android.util.CustomTextView
import com.zoho.creator.zml.android.util.CustomURLSpan
import com.zoho.creator.zml.android.util.CustomWebChromeClient
import com.zoho.creator.zml.android.util.CustomWebView
import com.zoho.creator.zml.android.util.IView
import com.zoho.creator.zml.android.util.OnConfigChangeListener
import com.zoho.creator.zml.android.util.RoundedImageView
import com.zoho.creator.zml.android.util.SpannableTypeface
import com.zoho.creator.zml.android.util.Tooltip
import com.zoho.creator.zml.android.util.TypefaceManager
import com.zoho.creator.zml.android.util.ZMLUtil

import java.util.ArrayList
import java.util.Arrays
import java.util.Locale

/**
 * Holds one context and one set of builder properties for its whole life and implements
 * TypefaceProvider, so gauge views built here can call back into it for fonts (getGaugeView passes
 * this as their typefaceProvider).
 */
class LayoutBuilder(private val context: Context, private val properties: ZMLBuilderProperties) : TypefaceProvider {

    /**
     * Fixed at 1, so every dp, sp and string-size helper at the bottom returns ZMLUtil's value
     * unchanged. Changing it would scale every margin, padding, text size and divider built here
     * by the same factor.
     */
    private val scale: Float = 1f
    /**
     * Optional host callbacks. Every use is null-safe, and most uses fall back to built-in
     * behaviour when it is null or returns null. URLs, embed views and typefaces are requested
     * while views are built, so it must be set before getPageView. Click listeners read it only
     * when the click happens.
     */
    var zmlHelper: ZMLHelper? = null
    /**
     * Only getPageView writes this, so it holds the page most recently passed there and stays null
     * until the first call.
     */
    var zmlpage: ZMLPage? = null
        private set
    /**
     * Keys of views whose value holds a ${...} placeholder, added by
     * setFieldsTagToViewAndUpdateList. getPanelLayout clears the list before and after building,
     * so keys added while building anything else stay here until the next panel build clears them.
     */
    private val fieldTags: MutableList<String> = ArrayList()
    /**
     * Pre-incremented only when zmlHelper is non-null and an HTML snippet is built, so the first
     * id passed to getHTMLSnippetView is 1001.
     */
    private var viewId = 1000

    init {
        // Initializes the charting library's utilities with this context. It runs in the
        // constructor so it has happened before getChartView creates any chart.
        Utils.init(context)
    }

    /**
     * Unknown element classes return null, and every caller skips null children, so an unsupported
     * element simply leaves no view and no divider. Row, column and panel builders call back into
     * this method, which makes the whole build recursive over the model.
     */
    private fun getElementView(zmlPage: ZMLPage?, pageElement: PageElement): IView? =
        when (pageElement) {
            is PageRow -> getRowView(zmlPage, pageElement)
            is PageColumn -> getColumnView(zmlPage, pageElement)
            is PagePanel -> getPanelView(zmlPage, pageElement)
            is PageText -> getTextView(pageElement)
            is PageImage -> getImageView(pageElement)
            is PageButton -> getButtonView(pageElement)
            is PageEmbed -> getEmbedView(pageElement)
            is PageSnippet -> getSnippetView(pageElement)
            is PageChart -> getChartView(pageElement)
            is PageGauge -> getGaugeView(zmlPage, pageElement)
            is PageWidget -> getWidgetView(pageElement)
            is PageSearch -> getSearchView(pageElement)
            is Viewer -> getViewerLayout(pageElement)
            else -> null
        }

    /**
     * Public entry point for building a whole page. It remembers the page, marks each top-level
     * row, builds it, and puts a divider before every row except the first that produced a view.
     * Example: three rows on a plain page give row, divider, row, divider, row, then a trailing
     * divider, six children in all. On a card page the same rows give five children, with spacer
     * dividers and no trailing one.
     */
    fun getPageView(zmlPage: ZMLPage): View {
        this.zmlpage = zmlPage
        val zmlPageRows = zmlPage.pageRows
        val zmlElementLayout = ZMLElementLayout(context)
        val isCardView = isCardView(zmlPage)
        val layoutParams = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        zmlElementLayout.setLayoutParams(layoutParams)
        // The fixed id and the "ZML-Layout" tag set below are how the page root can be found again
        // in a larger hierarchy.
        zmlElementLayout.id = R.id.pageRootView
        zmlElementLayout.setRootView(true)
        zmlElementLayout.isFocusable = true
        zmlElementLayout.isFocusableInTouchMode = true
        // The page background is applied as given, without the dark-theme mapping that
        // resolveColor gives element colours.
        zmlElementLayout.setBackgroundColor(zmlPage.bgColor)
        zmlElementLayout.orientation = 100
        // Card pages get 10dp side padding and 20dp top and bottom padding around all rows. Plain
        // pages get none and rely on dividers instead.
        if (isCardView) {
            val leftRightPadding = dpToPx(10).toInt()
            val topBottomPadding = dpToPx(20).toInt()
            zmlElementLayout.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding)
        }
        zmlElementLayout.tag = "ZML-Layout"
        val pageRowsSize = zmlPageRows.size
        for (i in 0..<pageRowsSize) {
            val zmlRow = zmlPageRows[i]
            // Only rows directly under the page are marked here; rows nested inside columns are
            // built through getElementView without this flag being set.
            zmlRow.setTopRow(true)
            val rowView = getElementView(zmlPage, zmlRow)
            if (rowView != null) {
                // internalChildCount counts views already added, so the check puts a divider
                // before every row but the first. A row that builds to null adds neither a view
                // nor a divider.
                if (zmlElementLayout.internalChildCount > 0) {
                    zmlElementLayout.addView(getDividerView(isCardView, true))
                }
                zmlElementLayout.addView(rowView)
            }
        }
        // Plain pages also get a closing divider under the last row; card pages skip it because
        // the bottom padding already separates the content.
        if (!isCardView && zmlElementLayout.internalChildCount > 0) {
            zmlElementLayout.addView(getDividerView(isCardView, true))
        }
        return zmlElementLayout
    }

    /**
     * Builds a row as a VirtualLayout. Only for elementType 1 are children measured against the
     * largest child and separated by dividers; other row types place children back to back. The
     * total width of those dividers is added up and handed to the layout. Example: three children
     * in a card row add two 10dp spacers. In a plain row, two 0.8dp lines are each truncated to
     * whole pixels, so 0.8dp measuring 1.6px counts as 1px each.
     */
    private fun getRowView(zmlPage: ZMLPage?, zmlRow: PageRow): IZMLView {
        val virtualLayout = VirtualLayout(context)
        virtualLayout.orientation = 101
        virtualLayout.setId(zmlRow.elementId)
        setLayoutParamsToView(zmlRow, virtualLayout)
        val isCardView = isCardView(zmlPage)
        virtualLayout.isMeasureWithLargestChild = 1 == zmlRow.elementType
        var usedWidthInWeightedLayout = 0
        val rowChildCount = zmlRow.childCount
        for (childIndex in 0..<rowChildCount) {
            val childElement = zmlRow.getChildElement(childIndex)
            val childView = if (childElement == null) null else getElementView(zmlPage, childElement)
            if (childView != null) {
                // The first child gets no divider because internalChildCount is still zero;
                // dividers go only between children.
                if (virtualLayout.internalChildCount > 0 && 1 == zmlRow.elementType) {
                    virtualLayout.addView(getDividerView(isCardView, false))
                    usedWidthInWeightedLayout += (if (isCardView) dpToPx(10) else dpToPx(0.8f)).toInt()
                }
                virtualLayout.addView(childView)
            }
        }
        virtualLayout.usedWidthInWeightedLayout = usedWidthInWeightedLayout
        return virtualLayout
    }

    /**
     * Chooses between two containers. An elementType 5 column that has an action, a visible
     * background, a border, an overlay or a background image gets a full ZMLElementLayout that can
     * draw and react to those. Every other column gets a lighter VirtualLayout that only lays out
     * children. For elementType 2 columns, each child also gets a divider before it (except the
     * first), an optional title view, and the tags the refresh code needs.
     */
    private fun getColumnView(zmlPage: ZMLPage?, zmlColumn: PageColumn): IZMLView {
        val isCardView = isCardView(zmlPage)
        var linearLayout: IZMLViewGroup
        val container5Layout: ZMLElementLayout?
        if (5 == zmlColumn.elementType && (zmlColumn.action != null || !ZMLUtil.isTransparentColor(zmlColumn.bgColor) ||
                    isBorderAvailable(zmlColumn) || !ZMLUtil.isTransparentColor(zmlColumn.overlayColor) || zmlColumn.backgroundImage != null)
        ) {
            container5Layout = ZMLElementLayout(context)
            container5Layout.setTag(R.id.elementId, zmlColumn.elementId)
            // The background goes through resolveColor, so it is swapped for its dark-mode colour
            // when properties.isDarkTheme is set. The border colours below are copied unchanged.
            container5Layout.setBackgroundColor(resolveColor(zmlColumn.bgColor))
            setOnClickForElement(zmlColumn, container5Layout)
            container5Layout.orientation = 100
            // The overlay is only set when visible, so a transparent overlay leaves the layout's
            // default in place.
            if (!ZMLUtil.isTransparentColor(zmlColumn.overlayColor)) {
                container5Layout.setOverlayColor(zmlColumn.overlayColor)
            }
            // The width is converted from dp and truncated to whole pixels. One shared colour and
            // four per-side colours are passed through, and the layout decides which one each edge
            // uses.
            container5Layout.borderWidth = dpToPx(zmlColumn.borderWidth).toInt()
            container5Layout.borderColor = zmlColumn.borderColor
            container5Layout.leftBorderColor = zmlColumn.leftBorderColor
            container5Layout.topBorderColor = zmlColumn.topBorderColor
            container5Layout.rightBorderColor = zmlColumn.rightBorderColor
            container5Layout.bottomBorderColor = zmlColumn.bottomBorderColor
            // Tags the container when its field values hold a ${...} placeholder, so it can be
            // found for refresh.
            setFieldsTagToViewAndUpdateList(zmlColumn.fieldValues, container5Layout)
            linearLayout = container5Layout
        } else {
            linearLayout = VirtualLayout(context)
            container5Layout = null
            linearLayout.setId(zmlColumn.elementId)
            linearLayout.orientation = 100
        }
        // Padding is applied the same way to either container type, after dp-to-pixel conversion
        // and truncation.
        linearLayout.setPadding(
            dpToPx(zmlColumn.paddingLeft).toInt(),
            dpToPx(zmlColumn.paddingTop).toInt(),
            dpToPx(zmlColumn.paddingRight).toInt(),
            dpToPx(zmlColumn.paddingBottom).toInt()
        )
        setLayoutParamsToView(zmlColumn, linearLayout)
        // A background image is only possible on the full container, because
        // setBackgroundImageToElementView needs a ZMLElementLayout; a light column with an image
        // would already have been sent to the full branch.
        if (container5Layout != null) {
            val backgroundImage = zmlColumn.backgroundImage
            if (backgroundImage != null) {
                setBackgroundImageToElementView(backgroundImage, container5Layout)
            }
        }
        val columnChildCount = zmlColumn.childCount
        for (i in 0..<columnChildCount) {
            val childElement = zmlColumn.getChildElement(i)
            val childView = if (childElement == null) null else getElementView(zmlPage, childElement)
            if (childElement != null && childView != null) {
                // Only elementType 2 columns get dividers, titles, element tags and card styling
                // for their children. Other column types just stack the child views.
                if (zmlColumn.elementType == 2) {
                    if (linearLayout.internalChildCount > 0) {
                        linearLayout.addView(getDividerView(isCardView, true))
                    }
                    // An explicit title wins over titleInternal. When the title shown is equal to
                    // titleInternal, marginView is true, so the title view is added INVISIBLE: it
                    // keeps its height but shows no text.
                    val title = childElement.title ?: childElement.titleInternal
                    title?.let {
                        linearLayout.addView(getElementTitleView(zmlPage, title, childElement.titleInternal == title))
                    }
                    if (childView is View) {
                        //Tag the child view with element instance and elementId
                        // for calling doActionsForRelatedElementRefresh method
                        childView.setTag(R.id.elementInstance, childElement)
                        childView.setTag(R.id.elementId, childElement.elementId)
                        // Card styling is applied only to children that are real Views inside
                        // elementType 2 columns, and only on card pages.
                        if (isCardView) {
                            applyColumnCardConfigurations(childView)
                        }
                    }
                }
                linearLayout.addView(childView)
            }
        }
        return linearLayout
    }

    /**
     * Gives a child the look of a card: clipped to its outline on API 21 and newer, raised by 2dp,
     * and, when its background is a plain ColorDrawable, given a rounded 3dp background of the
     * same colour. Other background types are left alone. Refresh calls this again on rebuilt
     * children so they keep the same look.
     */
    private fun applyColumnCardConfigurations(childView: IView) {
        if (childView is View) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                childView.clipToOutline = true
            }
            //Seperate page area has default elevation of 2dp
            ViewCompat.setElevation(childView, dpToPx(2))
            val background = childView.background
            if (background is ColorDrawable) {
                childView.background =
                    ZMLUtil.getGradientDrawable(background.color, Color.TRANSPARENT, dpToPx(3))
            }
        }
    }

    /**
     * True only when the width is above zero and at least one of the five colours differs from
     * Color.TRANSPARENT. The test compares exactly with that constant rather than using
     * ZMLUtil.isTransparentColor as the other checks do.
     */
    private fun isBorderAvailable(column: PageColumn): Boolean =
        column.borderWidth > 0 &&
            (column.borderColor != Color.TRANSPARENT || column.leftBorderColor != Color.TRANSPARENT
                || column.topBorderColor != Color.TRANSPARENT || column.rightBorderColor != Color.TRANSPARENT
                || column.bottomBorderColor != Color.TRANSPARENT)

    /**
     * isNormalDivider picks a full-width line between stacked items; false picks a full-height
     * line between row children. On card pages the divider is an empty VirtualLayout that only
     * takes 10dp of space, with 0 in the other direction. On plain pages it is a 0.8dp line in
     * PLAINVIEW_BORDER_COLOR with the elementDivider id.
     */
    private fun getDividerView(isCardView: Boolean, isNormalDivider: Boolean): IView =
        if (isCardView) {
            val dividerLayout = VirtualLayout(context)
            if (isNormalDivider) {
                dividerLayout.setLayoutParams(VirtualLayout.VirtualLayoutParams(0, dpToPx(10).toInt()))
            } else {
                dividerLayout.setLayoutParams(VirtualLayout.VirtualLayoutParams(dpToPx(10).toInt(), 0))
            }
            dividerLayout
        } else {
            val dividerView = CustomFrameLayout(context)
            dividerView.id = R.id.elementDivider
            dividerView.setBackgroundColor(PLAINVIEW_BORDER_COLOR)
            if (isNormalDivider) {
                val params = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(0.8f).toInt())
                dividerView.layoutParams = params
            } else {
                val params = VirtualLayout.VirtualLayoutParams(dpToPx(0.8f).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
                dividerView.layoutParams = params
            }
            dividerView
        }

    /**
     * Lets the dispatcher treat a panel like any other element; the cast to IView assumes the
     * layout returned implements it.
     */
    private fun getPanelView(zmlPage: ZMLPage?, zmlPagePanel: PagePanel): IView = getPanelLayout(zmlPage, zmlPagePanel) as IView

    /**
     * Builds a panel. In list-item mode the root holds the children directly. Otherwise the root
     * holds a hidden content loader and a content container weighted 100, and the children go into
     * that container. Placeholder keys collected during the build are joined with "--zmlparser--"
     * and stored on the root. Example: keys "111" and "222" are stored as "111--zmlparser--222".
     * The list is cleared again afterwards so the next build starts empty.
     */
    internal fun getPanelLayout(zmlPage: ZMLPage?, zmlPagePanel: PagePanel): View {
        val rootView = ZMLElementLayout(context)
        rootView.setTag(R.id.elementInstance, zmlPagePanel)
        rootView.orientation = 101
        val params = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.vGravity = 121
        rootView.setLayoutParams(params)
        // Clearing first keeps keys left over from earlier builds out of this panel's stored list.
        fieldTags.clear()
        val isListItemView = properties.isListItemView
        val contentRootView: IZMLView
        if (isListItemView) {
            rootView.orientation = 100
            contentRootView = rootView
        } else {
            // The loader is added GONE and first. Refresh code later finds it by its contentLoader
            // id and toggles it.
            rootView.addView(getContentLoader(View.GONE) as IView)
            // Only the non-list branch changes the root's vertical gravity from 121 to 120; list
            // items keep 121.
            params.vGravity = 120
            contentRootView = VirtualLayout(context)
            contentRootView.orientation = 100
            val childLayoutParams =
                VirtualLayout.VirtualLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
            childLayoutParams.weight = 100f
            childLayoutParams.vGravity = 121
            contentRootView.setLayoutParams(childLayoutParams)
        }
        val childCount = zmlPagePanel.childCount
        for (i in 0..<childCount) {
            val childElement = zmlPagePanel.getChildElement(i)
            val childView = if (childElement == null) null else getElementView(zmlPage, childElement)
            if (childView != null) {
                contentRootView.addView(childView)
            }
        }
        // In list-item mode the content container is the root itself, so it must not be added to
        // itself.
        if (contentRootView != rootView) {
            rootView.addView(contentRootView)
        }
        // The panel background is always white, passed through resolveColor so the dark theme maps
        // it.
        rootView.setBackgroundColor(resolveColor(Color.WHITE))
        // The joined keys let the host find, in one lookup on the panel root, every placeholder
        // view created for this panel.
        rootView.setTag(R.id.field_names_list_tag, TextUtils.join("--zmlparser--", fieldTags))
        fieldTags.clear()
        return rootView
    }

    /**
     * Chooses among three outputs. An element that failed to parse gets the broken-element icon.
     * HTML holding tags outside the simple set gets a WebView. Everything else gets a TextView
     * whose text is an optional styled prefix, the main value (possibly upper-cased and parsed as
     * HTML, with links rerouted), and an optional styled suffix.
     */
    private fun getTextView(textElement: PageText): IView {
        if (textElement.isErrorOccurred) {
            return getErrorView(context, textElement.errorMsg)
        }
        // Both conditions must hold; plain text, or HTML that uses only the simple tags, stays in
        // a native TextView.
        if (textElement.renderAsHtml && isWebViewNeedForRichTextRendering(textElement.value)) {
            return getHtmlViewForTextElement(textElement)
        }
        val textView = CustomTextView(context)
        textView.setTag(R.id.elementInstance, textElement)
        val params = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setMarginsToParam(textElement, params)
        textView.setHorizontallyScrolling(false)
        // getTextSizePx reads the model size as sp in list items and as dp elsewhere. The pixel
        // result is passed with COMPLEX_UNIT_PX so Android applies no further scaling.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizePx(textElement.textStyle.textSize))
        textView.setTextColor(resolveColor(textElement.textStyle.textColor))
        textView.setBackgroundColor(resolveColor(textElement.bgColor))
        textView.linksClickable = true
        // Link colour comes from the builder properties, not from the element, so every link on
        // the page shares it.
        textView.setLinkTextColor(properties.linkTextColor)
        // END ellipsizing only shows when maxLines is set below, which happens only for a positive
        // numOfLines.
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.setTag(R.id.elementId, textElement.elementId)
        textView.layoutParams = params
        // 802: center alignment, 803: right alignment
        textView.gravity = when (textElement.textAlignment) {
            802 -> Gravity.CENTER
            803 -> Gravity.END
            else -> Gravity.START
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.textAlignment = when (textElement.textAlignment) {
                802 -> View.TEXT_ALIGNMENT_CENTER
                803 -> View.TEXT_ALIGNMENT_VIEW_END
                else -> View.TEXT_ALIGNMENT_VIEW_START
            }
        }
        // Zero or a negative count leaves the view with no line limit.
        if (textElement.numOfLines > 0) {
            textView.maxLines = textElement.numOfLines
        }
        val textBuilder = SpannableStringBuilder()
        // A prefix needs both a non-empty value and a style. The trailing space added to it
        // separates it from the main value, and the suffix gets a leading space for the same
        // reason.
        if (!textElement.prefixValue.isNullOrEmpty() && textElement.prefixTextStyle != null) {
            val prefixTextStyle = textElement.prefixTextStyle!!
            val prefixText = SpannableString(textElement.prefixValue + " ")
            //Apply color to string.
            prefixText.setSpan(
                ForegroundColorSpan(resolveColor(prefixTextStyle.textColor)),
                0,
                prefixText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            //Apply font-size to the span.
            prefixText.setSpan(
                AbsoluteSizeSpan(getTextSizePx(prefixTextStyle.textSize).toInt()),
                0,
                prefixText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            //Setting custom Typeface span
            prefixText.setSpan(
                SpannableTypeface(
                    prefixTextStyle.fontFamily.name,
                    getTextTypeface(prefixTextStyle)
                ),
                0,
                prefixText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            textBuilder.append(prefixText)
        }
        // Upper-casing uses the default locale and runs before HTML parsing, so any markup in the
        // value is upper-cased too.
        var textValue: CharSequence = if (textElement.textStyle.isUppercase) {
            textElement.value.uppercase(Locale.getDefault())
        } else {
            textElement.value
        }
        if (textElement.renderAsHtml) {
            // The regex turns closing-break forms such as "</br>" and "</br >" into "<br>" before
            // parsing, so they give line breaks.
            val htmlText =
                HtmlCompat.fromHtml(
                    (
                        "</br\\s?>".toRegex()
                        ).replace(textValue, "<br>"),
                    HtmlCompat.FROM_HTML_MODE_COMPACT,
                    null,
                    null
                )
            textValue = htmlText
            // Each URL span from the parsed HTML is swapped for a CustomURLSpan whose click is
            // sent to zmlHelper as a page action. LinkMovementMethod has to be set, or taps on the
            // spans would do nothing.
            val htmlUrlSpans = htmlText.getSpans(0, htmlText.length, URLSpan::class.java)
            if (htmlUrlSpans.isNotEmpty()) {
                // The spans are replaced on a fresh SpannableString copy; start and end are read
                // from that copy before removal, so each new span covers the same text.
                val updatedspan = SpannableString(textValue)
                textView.isClickable = true
                textView.movementMethod = LinkMovementMethod.getInstance()
                for (htmlSpan in htmlUrlSpans) {
                    val spanStart = updatedspan.getSpanStart(htmlSpan)
                    val spanEnd = updatedspan.getSpanEnd(htmlSpan)
                    updatedspan.removeSpan(htmlSpan)
                    val customURLSpan = CustomURLSpan(
                        htmlSpan.url,
                        false,
                        object : CustomURLSpan.URLClickListener {
                            override fun onURLClick(span: CustomURLSpan, view: View?, url: String) {
                                // The first click creates a PageAction(204) and keeps it in the
                                // span's tag. Later clicks reuse that object and overwrite its url
                                // and target, so one action instance belongs to each link.
                                val pageAction = (
                                    if (span.tag is PageAction) {
                                        span.tag as PageAction
                                    } else {
                                        PageAction(204)
                                    }
                                    )
                                span.tag = pageAction
                                pageAction.paramsMap["url"] = url
                                // Forcing url to open in new window
                                pageAction.paramsMap["target"] = "new-window"
                                zmlHelper?.executePageAction(pageAction)
                            }
                        }
                    )
                    updatedspan.setSpan(customURLSpan, spanStart, spanEnd, 0)
                }
                textValue = updatedspan
            }
        }
        // The font span covers the whole main value, including any HTML spans, so the custom
        // typeface survives parts of the text that other spans restyle. The prefix and suffix
        // carry their own typeface spans.
        val contentText = SpannableStringBuilder(textValue)
        //Resolving custom font family
        val textTypeface = getTextTypeface(textElement.textStyle)
        textView.typeface = textTypeface
        contentText.setSpan(
            SpannableTypeface(
                textElement.textStyle.fontFamily.name,
                textTypeface
            ),
            0,
            contentText.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        textBuilder.append(contentText)
        if (!textElement.suffixValue.isNullOrEmpty() && textElement.suffixTextStyle != null) {
            val suffixTextStyle = textElement.suffixTextStyle!!
            val suffixText = SpannableString(" " + textElement.suffixValue)
            suffixText.setSpan(
                ForegroundColorSpan(resolveColor(suffixTextStyle.textColor)),
                0,
                suffixText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            suffixText.setSpan(
                AbsoluteSizeSpan(getTextSizePx(suffixTextStyle.textSize).toInt()),
                0,
                suffixText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            suffixText.setSpan(
                SpannableTypeface(
                    suffixTextStyle.fontFamily.name,
                    getTextTypeface(suffixTextStyle)
                ),
                0,
                suffixText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            textBuilder.append(suffixText)
        }
        textView.text = textBuilder
        // The underline flag is set on the paint, so it covers the prefix and suffix as well, not
        // just the main value.
        textView.paint.isUnderlineText = textElement.textStyle.isUnderlineEnabled
        setOnClickForElement(textElement, textView)
        // The raw value, not the upper-cased or parsed one, is checked for ${...} placeholders.
        setFieldsTagToViewAndUpdateList(textElement.value, textView)
        return textView
    }

    /**
     * Matches any opening or closing tag whose name is not one of the listed simple tags. The \b
     * after the list stops a tag like "pre" from passing as "p". Example: "<a href='x'>hi</a>" and
     * "<br/>" give false; "<table>" and "<pre>" give true and send the text to a WebView.
     */
    private fun isWebViewNeedForRichTextRendering(text: String): Boolean {
        val tagPattern = """</?(\b(?!(div|span|a|b|i|u|br|p|s|strike|h1|h2|h3|h4|h5|h6|blockquote|del|big|small|em|cite|dfn|sup|sub)\b))[^>]*>"""
        val regex = tagPattern.toRegex()
        return regex.containsMatchIn(text)
    }

    /**
     * Wraps the text in a small HTML document: a style block that sets link colour and removes
     * underlines, an aligned div, a span with the main style, and optional prefix and suffix
     * spans. The value is inserted as markup without escaping so its rich tags render. JavaScript
     * and DOM storage are off. The helper may load the page itself; this view loads it directly
     * only when the helper returns false.
     */
    private fun getHtmlViewForTextElement(textElement: PageText): IView {
        val webView = CustomWebView(context)
        //Tag WebView with element instance and elementId for calling doActionsForRelatedElementRefresh method
        webView.setTag(R.id.elementInstance, textElement)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        val settings = webView.settings
        settings.builtInZoomControls = false
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = false
        settings.domStorageEnabled = false
        // In list items the WebView keeps the device's text zoom; elsewhere it is pinned at 100 to
        // match the fixed-size native text.
        if (!properties.isListItemView) {
            // To handle dynamic font size change in device settings
            settings.textZoom = 100
        }
        val params = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setMarginsToParam(textElement, params)
        webView.setTag(R.id.elementId, textElement.elementId)
        webView.layoutParams = params
        webView.webViewClient = WebViewClient()
        //To make the WebView background transparent
        webView.setBackgroundColor(Color.TRANSPARENT)
        val textAlign = when (textElement.textAlignment) {
            802 -> "center"
            803 -> "right"
            else -> "left"
        }
        with(StringBuilder()) {
            append(
                "<html><head>" +
                    "<style>#zmlTextElement a{text-decoration:none;" +
                    "color:" + ZMLUtil.getRGBColorString(properties.linkTextColor) + "" +
                    "</style></head>" +
                    "<body style='padding:0px;margin:0px;'>" +
                    "<div id='zmlTextElement' style='text-align:" + textAlign + ";max-width:100%;'>" +
                    "<span style='display:inline-block;text-align:inherit;" + getStyleString(textElement.textStyle, textElement.bgColor) + "'>"
            )
            // A prefix with text but no style still gets a span, because getStyleString returns an
            // empty string for a null style, which leaves an empty style attribute.
            if (!textElement.prefixValue.isBlank()) {
                append("<span style='" + getStyleString(textElement.prefixTextStyle, Color.TRANSPARENT) + "'>" + textElement.prefixValue + "</span>")
            }
            append("<span>" + textElement.value + "</span>")
            if (!textElement.suffixValue.isBlank()) {
                append("<span style='" + getStyleString(textElement.suffixTextStyle, Color.TRANSPARENT) + "'>" + textElement.suffixValue + "</span>")
            }
            append("</span></div></body></html>")
            val htmlString = toString()
            if (zmlHelper?.doChangesAndLoadRichTextData(webView, htmlString) == false) {
                webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null)
            }
        }
        return webView
    }

    // Prepare the style string for rich text rendering
    private fun getStyleString(styleModel: TextStyle?, bgColor: Int): String {
        if (styleModel == null) {
            return ""
        }
        val cssList = StringBuilder()
        cssList.append("white-space:normal;")
        cssList.append(
            "font-size:" + styleModel.textSize + "px;"
        )
        if (!ZMLUtil.isTransparentColor(styleModel.textColor)) {
            cssList.append("color:" + ZMLUtil.getRGBColorString(styleModel.textColor) + ";")
        }
        if (!ZMLUtil.isTransparentColor(bgColor)) {
            cssList.append("background-color:" + ZMLUtil.getRGBColorString(bgColor) + ";")
        }
        if (styleModel.isUnderlineEnabled) {
            cssList.append("text-decoration:underline;")
        }
        if (styleModel.isUppercase) {
            cssList.append("text-transform:uppercase;")
        }
        if (styleModel.isItalic) {
            cssList.append("font-style:italic;")
        }
        if (styleModel.isBold) {
            cssList.append("font-weight:600;")
        }
        return cssList.toString()
    }

    /**
     * Wires a click only when the element has an action. On API 23 and newer it also adds a ripple
     * foreground, except for element types 9 and 10. The listener reads element.action again when
     * clicked, so a later change to the action is honoured. A share action with text opens the
     * system chooser; every other action, including a share with no text, goes to zmlHelper.
     */
    private fun setOnClickForElement(element: PageElement, view: View) {
        if (element.action != null) {
            view.isClickable = true
            if (element.elementType != 10 && element.elementType != 9 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ) {
                view.foreground = ZMLUtil.getRippleDrawable(null, null)
            }
            view.setOnClickListener {
                val action = element.action
                if (action != null) {
                    // 206: share action
                    if (206 == action.actionType && !action.contentString.isNullOrEmpty()) {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "text/plain"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, action.contentString)
                        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.zml_action_shareusing)))
                    } else {
                        zmlHelper?.executePageAction(action)
                    }
                }
            }
        }
    }

    /**
     * Icon images (901) become a TextView drawn in the icon font; every other type becomes a
     * RoundedImageView. In list items no image request is made here and only the view is sized.
     * Elsewhere the URL is resolved by type, helper first, and loaded with Glide using the
     * background drawable as placeholder. Types other than 902 and 903 resolve to null and load
     * nothing.
     */
    private fun getImageView(zmlPageImage: PageImage): IView {
        val params = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setWidthAndHeightToParams(zmlPageImage, params, properties.isListItemView)
        setMarginsToParam(zmlPageImage, params)
        val borderRadius = dpToPx(zmlPageImage.cornerRadius)
        // Only a visible background colour gives a drawable; it is rounded by the same radius as
        // the image.
        val gradientDrawable: GradientDrawable? =
            if (!ZMLUtil.isTransparentColor(zmlPageImage.bgColor)) {
                GradientDrawable().apply {
                    setShape(GradientDrawable.RECTANGLE)
                    setColor(resolveColor(zmlPageImage.bgColor))
                    cornerRadius = borderRadius
                }
            } else {
                null
            }
        val imageView: View
        val iZmlView: IView
        // 901: icon image
        if (901 == zmlPageImage.imageType) {
            val textView = CustomTextView(context)
            imageView = textView
            iZmlView = textView
            textView.gravity = Gravity.CENTER
            textView.typeface = TypefaceManager.getIconTypeface(context, zmlPageImage.isSolidIcon)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(zmlPageImage.iconSize))
            if (!zmlPageImage.value.isNullOrEmpty()) {
                // The value is used as the hex part of an HTML character reference and parsed, so
                // it has to hold only hex digits for a single icon glyph.
                textView.text = ZMLUtil.fromHTML("&#x" + zmlPageImage.value)
            }
            textView.setTextColor(resolveColor(zmlPageImage.color))
            ViewCompat.setBackground(imageView, gradientDrawable)
        } else {
            val roundedImageView = RoundedImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                cornerRadius = borderRadius
            }
            imageView = roundedImageView
            iZmlView = roundedImageView
            //Set flag to scale the image with width and height if image size exceeds
            //the allocated view dimension
            params.scaleIfWidthHeightExceeds = properties.isListItemView
            if (properties.isListItemView) {
                //To fix blank space/size in list view layout for default /broken image
                if (params.width < 0 || params.height < 0) {
                    roundedImageView.adjustViewBounds = true
                    roundedImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    params.scaleIfWidthHeightExceeds = false
                }
            } else {
                val imageValue = zmlPageImage.value
                if (!imageValue.isNullOrBlank()) {
                    val finalImageUrl: Any? = when (zmlPageImage.imageType) {
                        // Gallery image
                        902 -> {
                            zmlHelper?.getGalleryImageDownloadURL(imageValue)
                                ?: imageValue
                        }
                        // Image from URL
                        903 -> {
                            zmlHelper?.transformImageUrl(imageValue)
                                ?: ZMLUtil.getUrlWithEncodedQuery(imageValue)
                        }
                        else -> {
                            null
                        }
                    }
                    val requestManager = zmlHelper?.getGlideRequestManager()
                        ?: ZMLUtil.getGlideInstance(context)
                    var requestBuilder: RequestBuilder<Drawable>? = null
                    if (finalImageUrl is GlideUrl ||
                        finalImageUrl is String && finalImageUrl.isNotBlank()
                    ) {
                        // Glide is told the exact target size only when both sides are known
                        // positive pixels; otherwise it loads at original size. Centre-crop
                        // applies in both cases.
                        val requestOptions =
                            if (params.width > 0 && params.height > 0) {
                                RequestOptions()
                                    .override(params.width, params.height)
                                    .centerCrop()
                            } else {
                                RequestOptions()
                                    .override(Target.SIZE_ORIGINAL)
                                    .centerCrop()
                            }
                        requestBuilder = requestManager.load(finalImageUrl)
                            .placeholder(gradientDrawable)
                            .apply(requestOptions)
                    }

                    // With no request the background drawable never reaches this view, because it
                    // is only used as a Glide placeholder.
                    requestBuilder?.into(roundedImageView)
                }
            }
        }
        setOnClickForElement(zmlPageImage, imageView)
        imageView.layoutParams = params
        setFieldsTagToViewAndUpdateList(zmlPageImage.value, imageView)
        return iZmlView
    }

    /**
     * Builds a button with a fixed minimum size of 80x45dp and fixed padding. The corner radius is
     * the model's positive value in dp, or Float.MAX_VALUE for fully rounded buttons (1001), or
     * 3dp otherwise. A visible background on API 21 and newer gets a ripple and 4dp elevation, and
     * every margin grows by the elevation. Example: an 8dp margin becomes 8dp plus 4dp, each
     * converted to pixels separately.
     */
    private fun getButtonView(zmlPageButton: PageButton): IView {
        val zmlButton = CustomButton(context)
        zmlButton.minWidth = dpToPx(80).toInt()
        zmlButton.minHeight = dpToPx(45).toInt()
        //Don't change the button text case
        zmlButton.transformationMethod = null
        zmlButton.setPadding(
            dpToPx(16).toInt(),
            dpToPx(7).toInt(),
            dpToPx(16).toInt(),
            dpToPx(9).toInt()
        )
        val params = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setMarginsToParam(zmlPageButton, params)
        val cornerRadius = if (zmlPageButton.cornerRadius > 0) {
            dpToPx(zmlPageButton.cornerRadius)
        } else {
            // 1001: fully rounded button
            if (1001 == zmlPageButton.buttonType) {
                Float.MAX_VALUE
            } else {
                dpToPx(3)
            }
        }
        val gradientDrawable: GradientDrawable? =
            if (!ZMLUtil.isTransparentColor(zmlPageButton.bgColor)) {
                GradientDrawable().apply {
                    setShape(GradientDrawable.RECTANGLE)
                    setColor(resolveColor(zmlPageButton.bgColor))
                    this.cornerRadius = cornerRadius
                }
            } else {
                null
            }
        if (gradientDrawable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val elevation = dpToPx(4)
            // All eight corner radii of the RoundRectShape are set to the same value, so the
            // ripple mask matches the rounded background.
            val rectF = FloatArray(8)
            rectF.fill(cornerRadius)
            val rectShape = RoundRectShape(rectF, null, null)
            zmlButton.background =
                ZMLUtil.getRippleDrawable(gradientDrawable, rectShape) as RippleDrawable
            zmlButton.elevation = elevation
            //Adding margins equal to the elevation to leave room for the shadow
            params.setMargins(
                params.leftMargin + elevation.toInt(),
                params.topMargin + elevation.toInt(),
                params.rightMargin + elevation.toInt(),
                params.bottomMargin + elevation.toInt()
            )
        } else {
            // Reached both when there is no visible background (gradientDrawable is null, which
            // clears the default button background) and on devices older than API 21, which get
            // the plain drawable with no ripple or elevation.
            ViewCompat.setBackground(zmlButton, gradientDrawable)
        }

        //Button Text
        val buttonText = if (zmlPageButton.buttonTextStyle.isUppercase) {
            zmlPageButton.buttonText.uppercase(Locale.getDefault())
        } else {
            zmlPageButton.buttonText
        }
        zmlButton.text = buttonText
        zmlButton.setTextColor(resolveColor(zmlPageButton.buttonTextStyle.textColor))
        zmlButton.paint.isUnderlineText = zmlPageButton.buttonTextStyle.isUnderlineEnabled
        zmlButton.typeface = getTextTypeface(zmlPageButton.buttonTextStyle)
        zmlButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizePx(zmlPageButton.buttonTextStyle.textSize))

        //Button click listener
        setOnClickForElement(zmlPageButton, zmlButton)
        zmlButton.layoutParams = params
        return zmlButton
    }

    /**
     * Always returns a white, full-width container with a new view id. Only "form" and "report"
     * embeds ask the helper for content; any other type, or a helper that returns null, leaves the
     * container empty.
     */
    private fun getEmbedView(zmlPageEmbed: PageEmbed): IView {
        val embedType = zmlPageEmbed.type
        val zmlLinearLayout = CustomLinearLayout(context).apply {
            layoutParams = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundColor(Color.WHITE)
            id = viewID
            val isFormOrReportEmbeddedView = embedType == "form" || embedType == "report"
            val embedView: View? =
                if (isFormOrReportEmbeddedView) {
                    zmlHelper?.getEmbedView(zmlPageEmbed)
                } else {
                    null
                }
            if (embedView != null) {
                addView(embedView)
            }
        }
        return zmlLinearLayout
    }

    /**
     * HTML snippets (100) ask the helper for a view, passing a fresh id, and fall back to a
     * WebView that loads htmlContent. Other snippets with a URL are sized from their width and
     * height strings, with a 200dp default height. YouTube hosts are wrapped in an iframe page;
     * other URLs go to the helper's embed view and then to a plain WebView. Without content or URL
     * the container stays empty.
     */
    private fun getSnippetView(zmlPageSnippet: PageSnippet): IView {
        val zmlLinearLayout = CustomLinearLayout(context).apply {
            layoutParams = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setClipChildren(true)
            setBackgroundColor(Color.WHITE)
        }
        var snippetView: View? = null
        // 100: HTML snippet
        if (100 == zmlPageSnippet.type) {
            // The increment sits in the argument, so it happens only when zmlHelper is non-null.
            snippetView = zmlHelper?.getHTMLSnippetView(zmlPageSnippet, ++viewId)
            if (snippetView == null && !TextUtils.isEmpty(zmlPageSnippet.htmlContent)) {
                val webView =
                    getWebView(ViewGroup.LayoutParams.WRAP_CONTENT)
                webView.loadDataWithBaseURL(null, zmlPageSnippet.htmlContent, "text/html", "utf-8", null)
                webView.id = viewID
                snippetView = webView
            }
        } else if (!TextUtils.isEmpty(zmlPageSnippet.url)) {
            val url = zmlPageSnippet.url
            val uri = Uri.parse(url)
            // The width is only passed to the helper; the built-in WebViews always match the
            // parent's width.
            var width = ViewGroup.LayoutParams.MATCH_PARENT
            if (!TextUtils.isEmpty(zmlPageSnippet.width)) {
                width = ZMLUtil.stringToPX(zmlPageSnippet.width, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            val height =
                if (!TextUtils.isEmpty(zmlPageSnippet.height)) {
                    ZMLUtil.stringToPX(
                        zmlPageSnippet.height,
                        ZMLUtil.dpToPx(200)
                    )
                } else {
                    ZMLUtil.dpToPx(200)
                }
            val host = uri.host
            if (host != null && host.contains("youtube.com", ignoreCase = true)) {
                val youtubeWebPageContent = "<html><body><iframe width=\"100%\" height=\"" + height + "\" src=\"" + TextUtils.htmlEncode(url) + "\" frameborder=\"0\" allowfullscreen></iframe></body></html>"
                val webView = getWebView(height)
                webView.loadDataWithBaseURL(null, youtubeWebPageContent, "text/html", "utf-8", null)
                snippetView = webView
            } else {
                snippetView = zmlHelper?.getEmbedView(url, width, height)
                if (snippetView == null) {
                    snippetView = getWebView(height)
                    snippetView.loadUrl(url)
                }
            }
        }
        if (snippetView != null) {
            zmlLinearLayout.addView(snippetView)
        }
        return zmlLinearLayout
    }

    /**
     * Builds a chart inside a container that also holds a hidden loader. Empty data gives a
     * no-data message instead. Otherwise it reads the legend position, makes a chart of the
     * matching type, applies shared axis, legend, marker and height settings, and prepares a
     * full-screen dialog. The gesture listener gets that dialog; when the dialog is dismissed, the
     * chart is taken out of it and put back in this container with its original height.
     */
    private fun getChartView(zmlPageChart: PageChart): IView {
        val chartRootContainer = CustomLinearLayout(context)
        chartRootContainer.setTag(R.id.elementInstance, zmlPageChart)
        chartRootContainer.layoutParams = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        chartRootContainer.addView(getContentLoader(View.GONE))
        if (ZMLUtil.isTransparentColor(zmlPageChart.bgColor)) {
            chartRootContainer.setBackgroundColor(Color.WHITE)
        } else {
            chartRootContainer.setBackgroundColor(zmlPageChart.bgColor)
        }
        val isStackedChart = zmlPageChart.isStackedChart
        var chartViewHeight = dpToPx(250).toInt()
        // The no-data message is shown when a plain chart has no column data, or when a stacked
        // chart has neither data sets nor column data.
        if (!isStackedChart && ZMLUtil.isEmptyList(zmlPageChart.columnDataList) || isStackedChart && (
                ZMLUtil.isEmptyList(
                        zmlPageChart.dataSets
                    ) && ZMLUtil.isEmptyList(zmlPageChart.columnDataList)
                )
        ) {
            val errorMessage = context.resources.getString(R.string.commonerror_message_nodataavailable)
            chartRootContainer.addView(getErrorMessageTextView(errorMessage))
            return chartRootContainer
        }

        // To Configure the Legend position
        var legendVerticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        var legendHAlignment = Legend.LegendHorizontalAlignment.CENTER
        var legendOrientation = Legend.LegendOrientation.HORIZONTAL
        val legendPosition = zmlPageChart.legendPosition
        // The position is split on dots. The first part picks left or right (both vertical); the
        // second picks top or centre. Anything else keeps the defaults: centred, horizontal, at
        // the bottom. Example: "right.top" gives RIGHT, VERTICAL and TOP; "left" gives LEFT,
        // VERTICAL and BOTTOM. "none" is handled at the end by hiding the legend.
        val arrOfStr =
            legendPosition.split("\\.".toRegex(), limit = 0).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        if (arrOfStr.isNotEmpty()) {
            if (arrOfStr[0] == "left") {
                legendHAlignment = Legend.LegendHorizontalAlignment.LEFT
                legendOrientation = Legend.LegendOrientation.VERTICAL
            } else if (arrOfStr[0] == "right") {
                legendHAlignment = Legend.LegendHorizontalAlignment.RIGHT
                legendOrientation = Legend.LegendOrientation.VERTICAL
            }
        }
        if (arrOfStr.size >= 2) {
            if (arrOfStr[1] == "top") {
                legendVerticalAlignment = Legend.LegendVerticalAlignment.TOP
            } else if (arrOfStr[1] == "center") {
                legendVerticalAlignment = Legend.LegendVerticalAlignment.CENTER
            }
        }

        // X-axis legends list
        val axisLabels = ArrayList<String>()

        // Chart colors
        val dataColors = zmlPageChart.dataColors
        // The model's colours come first, followed by the library's material colours, but only
        // when the model supplied at least one. Stacked line and radar, scatter, pie and funnel
        // charts pick from this list; plain bar, line and radar charts pick from dataColors
        // directly.
        val colors = ArrayList<Int>(dataColors)
        if (colors.isNotEmpty()) {
            for (color in ColorTemplate.MATERIAL_COLORS) {
                colors.add(color)
            }
        }
        // One regular default typeface is shared by the axes, the legend and the marker of every
        // chart type.
        val typeface = getTextTypeface(context, FontInfo(FontFamily.DEFAULT, FontStyle.REGULAR))

        val chart: Chart<*> = when (zmlPageChart.chartType) {
            // Bar and column charts
            601,
            602,
            603,
            604,
            605,
            606 -> {
                val isPercentChart = zmlPageChart.isPercentChart
                val isHorizontalChart = zmlPageChart.isHorizontalChart
                val barChart = if (isHorizontalChart) HorizontalBarChart(context) else BarChart(context)
                chartViewHeight = context.resources.getDimension(R.dimen.column_chart_height).toInt()
                barChart.setDrawValueAboveBar(false)
                barChart.setHighlightFullBarEnabled(false)
                // y-axis data
                val yValues: ArrayList<IBarDataSet>
                // Stacked bars are used only when data sets exist. Each data set becomes one
                // BarDataSet whose entries hold arrays of values, so the bars stack. More than one
                // data set turns on grouping.
                val isDataSetsAvailable = isStackedChart && !ZMLUtil.isEmptyList(zmlPageChart.dataSets)
                val isValuesSpread = if (isDataSetsAvailable) {
                    val stackedGroupCount = zmlPageChart.stackedGroupCount
                    yValues = ArrayList(stackedGroupCount)
                    val charDataSets = zmlPageChart.dataSets ?: ArrayList()
                    val dataSetCount = charDataSets.size
                    val isValuesSpread = dataSetCount > 1
                    for (dataSetIndex in 0..<dataSetCount) {
                        val chartDataSet = charDataSets[dataSetIndex]
                        val columnDataList = chartDataSet.columnData
                        val dataSetValues = ArrayList<BarEntry>(columnDataList.size)
                        val columnSize = columnDataList.size
                        for (columnIndex in 0..<columnSize) {
                            // X positions start at 1, leaving 0 free for the empty padding label
                            // added when bars are not grouped.
                            val xPosition = columnIndex + 1
                            val columnData = columnDataList[columnIndex]
                            // Axis labels come only from the first data set; later sets are
                            // assumed to have the same columns.
                            if (dataSetIndex == 0) {
                                axisLabels.add(columnData.xValue)
                            }
                            val barEntry: BarEntry =
                                if (isPercentChart) {
                                    BarEntry(xPosition.toFloat(), columnData.getValuesInPercent())
                                } else {
                                    BarEntry(xPosition.toFloat(), columnData.values)
                                }
                            // The labels keep the raw values even in percent mode, so the marker
                            // shows real numbers while the bar shows percentages.
                            barEntry.setXYLabels(
                                columnData.xValue,
                                columnData.stackedSeriesNames,
                                columnData.values
                            )
                            dataSetValues.add(barEntry)
                        }
                        val chartSeriesList = chartDataSet.chartSeries
                        val lineDataSet = BarDataSet(dataSetValues, "")
                        lineDataSet.setLegendData(
                            getLegendDataList(
                                chartSeriesList
                            )
                        )
                        lineDataSet.setColors(chartDataSet.colors)
                        lineDataSet.setDrawValues(false)
                        lineDataSet.setStacked(true)
                        yValues.add(lineDataSet)
                    }
                    isValuesSpread
                } else {
                    // Without data sets, each series index becomes one BarDataSet across all
                    // columns. A missing value reads as 0. In percent mode every bar is drawn at
                    // 100 while its label keeps the real value. Example: a column holding [4, 9]
                    // gives series 0 the value 4 and series 1 the value 9.
                    val columnDataGroupCount = zmlPageChart.dataColumnGroupCount
                    val isValueSpread = columnDataGroupCount > 1
                    yValues = ArrayList(columnDataGroupCount)
                    val zmlChartData = zmlPageChart.columnDataList ?: ArrayList()
                    val seriesCount = zmlPageChart.dataColumnGroupCount
                    for (seriesIndex in 0..<seriesCount) {
                        val dataSetValues = ArrayList<BarEntry>()
                        val chartDataSize = zmlChartData.size
                        for (columnIndex in 0..<chartDataSize) {
                            val xPosition = columnIndex + 1
                            val columnData = zmlChartData[columnIndex]
                            val yValue = ZMLUtil.getFloatFromArray(columnData.values, seriesIndex, 0f)
                            val barEntry = BarEntry(xPosition.toFloat(), if (isPercentChart) 100f else yValue)
                            barEntry.setXYLabels(columnData.xValue, columnData.getSeriesNameForValue(seriesIndex), yValue)
                            dataSetValues.add(barEntry)
                            if (seriesIndex == 0) {
                                axisLabels.add(columnData.xValue)
                            }
                        }
                        val lineDataSet = BarDataSet(dataSetValues, "")
                        val chartSeriesList = zmlPageChart.seriesList
                        val chartSeries = ZMLUtil.getValueFromList(chartSeriesList, seriesIndex, null)
                        lineDataSet.label = chartSeries?.seriesName ?: ""
                        // Colours cycle by series index; with 5 series and 3 colours, series 3
                        // reuses colour 0 and series 4 reuses colour 1.
                        lineDataSet.color = zmlPageChart.dataColors[seriesIndex % zmlPageChart.dataColors.size]
                        lineDataSet.setDrawValues(false)
                        yValues.add(lineDataSet)
                    }
                    isValueSpread
                }
                val barData: BarData = BarData(yValues)
                barData.setValueTextColor(Color.WHITE)
                barChart.data = barData
                barChart.marker = ChartMarker(barChart)

                // Configure X-Axis
                val xAxis = barChart.xAxis
                xAxis.typeface = typeface
                xAxis.axisMinimum = 0f
                xAxis.position = XAxis.XAxisPosition.BOTTOM
                xAxis.axisTitle = zmlPageChart.xAxisTitle
                xAxis.maxLabelWidthInDp = context.resources.getDimension(R.dimen.column_chart_xlabel_max_height).toInt()
                if (isHorizontalChart) {
                    xAxis.labelRotationAngle = 0f
                } else {
                    xAxis.labelRotationAngle = 65f
                }
                xAxis.setDrawGridLines(false)
                // Grouped bars: the axis ends at the label count, labels are centred, and each bar
                // is 1/(n+1) wide with that same width used as the gap between groups. Example:
                // three data sets give width 0.25, so each group spans 3 × 0.25 + 0.25 = 1 unit,
                // one group per x position starting at 0.
                if (isValuesSpread) {
                    xAxis.axisMaximum = axisLabels.size.toFloat()
                    xAxis.centerAxisLabels = true
                    // specify the width each bar should have
                    val barWidthInX = (1 - yValues.size * 0f) / (yValues.size + 1)
                    barChart.barData.barWidth = barWidthInX
                    barChart.groupBars(0f, barWidthInX, 0f)
                } else {
                    // Ungrouped bars: empty labels are added at both ends, so entries at x = 1..N
                    // line up with their labels and the axis runs to N+1. Example: labels a, b, c
                    // become "", a, b, c, "" with the axis maximum at 4.
                    axisLabels.add(0, "")
                    axisLabels.add("")
                    xAxis.axisMaximum = (axisLabels.size - 1).toFloat()
                    xAxis.centerAxisLabels = false
                }
                // The label count includes the padding entries, and granularity 1 keeps the axis
                // from asking for fractional positions between them.
                xAxis.labelCount = axisLabels.size
                xAxis.valueFormatter = XAxisValueFormatter(axisLabels)
                xAxis.granularity = 1f

                // Configure Y-Axis
                if (isHorizontalChart) {
                    val leftYAxis = barChart.axisLeft
                    leftYAxis.isEnabled = false

                    val rightYAxis = barChart.axisRight
                    rightYAxis.typeface = typeface
                    rightYAxis.setDrawGridLines(false)
                    rightYAxis.axisTitle = zmlPageChart.yAxisTitle
                    // Percent charts fix the value axis at 0 to 100 with no bottom space. Other
                    // charts use the shared negative-value settings.
                    if (isPercentChart) {
                        rightYAxis.spaceBottom = 0f
                        rightYAxis.axisMinimum = 0f
                        rightYAxis.axisMaximum = 100f
                        leftYAxis.spaceBottom = 0f
                        leftYAxis.axisMinimum = 0f
                        leftYAxis.axisMaximum = 100f
                    } else {
                        leftYAxis.spaceBottom = 5F
                        rightYAxis.spaceBottom = 5F
                        applyDefaultConfigForNegativeYValuesRendering(rightYAxis)
                        applyDefaultConfigForNegativeYValuesRendering(leftYAxis)
                    }
                } else {
                    barChart.axisRight.isEnabled = false

                    val leftYAxis = barChart.axisLeft
                    leftYAxis.typeface = typeface
                    leftYAxis.setDrawGridLines(false)
                    leftYAxis.axisTitle = zmlPageChart.yAxisTitle
                    if (isPercentChart) {
                        leftYAxis.axisMaximum = 100f
                        leftYAxis.axisMinimum = 0f
                        leftYAxis.spaceBottom = 0f
                    } else {
                        leftYAxis.spaceBottom = 10F
                        applyDefaultConfigForNegativeYValuesRendering(leftYAxis)
                    }
                }

                barChart
            }
            // Line and area charts
            607,
            609,
            610 -> {
                val lineChart = LineChart(context)
                chartViewHeight = context.resources.getDimension(R.dimen.column_chart_height).toInt()
                axisLabels.clear()

                val lineGraphList = ArrayList<ILineDataSet>()
                // Stacked lines and areas keep running totals per column, positive and negative
                // apart. Each stack level becomes a LineDataSet plotted at the total so far.
                // Example: values 3, -2, 4 at one column plot at 3, -2 and 7. The totals arrays
                // are sized from the first data set's column count.
                if (isStackedChart && !ZMLUtil.isEmptyList(zmlPageChart.dataSets)) {
                    val dataSets = zmlPageChart.dataSets ?: ArrayList()
                    val dataSetSize = dataSets.size
                    var positiveYTotals: FloatArray? = null
                    var negativeYTotals: FloatArray? = null
                    var previousEntries: Array<Entry?>? = null
                    for (dataSetIndex in 0..<dataSetSize) {
                        val chartDataSet = dataSets[dataSetIndex]
                        val columnDataList = chartDataSet.columnData
                        if (dataSetIndex == 0) {
                            positiveYTotals = FloatArray(columnDataList.size)
                            negativeYTotals = FloatArray(columnDataList.size)
                            previousEntries = arrayOfNulls(columnDataList.size)
                            Arrays.fill(previousEntries, null)
                        }
                        val maxStackValuesSize = chartDataSet.maxStackValuesSize
                        for (stackPosition in 0..<maxStackValuesSize) {
                            val entries = ArrayList<Entry>()
                            val chartSeries = ZMLUtil.getValueFromList(chartDataSet.chartSeries, stackPosition, null)
                            val columnDataSize = columnDataList.size
                            for (columnIndex in 0..<columnDataSize) {
                                val xValue = columnIndex + 1
                                val columnData = columnDataList[columnIndex]
                                if (dataSetIndex == 0 && stackPosition == 0) {
                                    axisLabels.add(columnData.xValue)
                                }
                                val yValue = ZMLUtil.getFloatFromArray(columnData.values, stackPosition, 0f)
                                // Calculating the summarization of stacked Y values
                                val finalYValue =
                                    if (yValue < 0) {
                                        negativeYTotals!![columnIndex] = negativeYTotals[columnIndex] + yValue
                                        negativeYTotals[columnIndex]
                                    } else {
                                        positiveYTotals?.let {
                                            val newValue = it[columnIndex] + yValue
                                            it[columnIndex] = newValue
                                            newValue
                                        }!!
                                    }
                                val entry = Entry(xValue.toFloat(), finalYValue)

                                // Handling XY labels of Stacked Chart
                                var handledYPointsLabel = false
                                // When the y-value is 0, reuse the XY labels of the previous entry at this position
                                if (yValue == 0f) {
                                    val previousEntry = previousEntries?.get(columnIndex)
                                    if (previousEntry != null) {
                                        entry.setXYLabels(
                                            previousEntry.xLabel,
                                            previousEntry.yLabel,
                                            previousEntry.yValueToHighlight
                                        )
                                        handledYPointsLabel = true
                                    }
                                }
                                if (!handledYPointsLabel) {
                                    // get series name or label from the column entry instead of chart series list
                                    var seriesNameLabel = columnData.getSeriesNameForValue(stackPosition)
                                    // The series name from the column entry wins; the data set's
                                    // series name is used only when that name is blank.
                                    if (seriesNameLabel.isBlank() && chartSeries != null && chartSeries.seriesName != null) {
                                        seriesNameLabel = chartSeries.seriesName ?: ""
                                    }
                                    entry.setXYLabels(columnData.xValue, seriesNameLabel, yValue)
                                }
                                entries.add(entry)
                                // Updating the previous entries list with positive y values
                                if (finalYValue >= 0) {
                                    previousEntries?.set(columnIndex, entry)
                                }
                            }
                            val set1 = LineDataSet(entries, chartSeries?.seriesName ?: "", true)
                            // Each stack level of each data set gets its own slot in the combined
                            // colour list. Example: with 3 levels per set, set 1 at level 2 uses
                            // slot 5, modulo the list size.
                            val assignedColor = colors[(chartDataSet.maxStackValuesSize * dataSetIndex + stackPosition) % colors.size]
                            set1.color = assignedColor
                            set1.setCircleColor(assignedColor)
                            set1.fillColor = assignedColor
                            // Fully opaque fills, so each layer hides the ones beneath it.
                            set1.fillAlpha = 255
                            set1.setDrawValues(false)
                            // Plain line charts (607) draw no fill; the area types draw filled
                            // regions.
                            set1.setDrawFilled(607 != zmlPageChart.chartType)
                            // Inserting at the front reverses the order, so the set with the
                            // largest running totals comes first in the LineData.
                            lineGraphList.add(0, set1)
                        }
                    }
                } else {
                    // Plain lines: one LineDataSet per series index across all columns, with
                    // missing values read as 0 and colours cycled through dataColors.
                    val lineSetCount = zmlPageChart.dataColumnGroupCount
                    val zmlChartData = zmlPageChart.columnDataList ?: ArrayList()
                    for (lineSetIndex in 0..<lineSetCount) {
                        val entries = ArrayList<Entry>()
                        val zmlChartDataSize = zmlChartData.size
                        for (columnIndex in 0..<zmlChartDataSize) {
                            val xValue = columnIndex + 1
                            val columnData = zmlChartData[columnIndex]
                            val yValue = ZMLUtil.getFloatFromArray(columnData.values, lineSetIndex, 0f)
                            val entry = Entry(xValue.toFloat(), yValue)
                            // get series name or label from the column entry instead of chart series list
                            entry.setXYLabels(columnData.xValue, columnData.getSeriesNameForValue(lineSetIndex), yValue)
                            entries.add(entry)
                            if (lineSetIndex == 0) {
                                axisLabels.add(columnData.xValue)
                            }
                        }
                        val chartSeries = ZMLUtil.getValueFromList(zmlPageChart.seriesList, lineSetIndex, null)
                        val lineDataSet = LineDataSet(entries, chartSeries?.seriesName ?: "", false)
                        val assignedColor = zmlPageChart.dataColors[lineSetIndex % zmlPageChart.dataColors.size]
                        lineDataSet.color = assignedColor
                        lineDataSet.setCircleColor(assignedColor)
                        lineDataSet.fillColor = assignedColor
                        lineDataSet.setDrawValues(false)
                        lineDataSet.setDrawFilled(607 != zmlPageChart.chartType)
                        lineGraphList.add(lineDataSet)
                    }
                }

                // Configure X-Axis
                val xAxis = lineChart.xAxis
                xAxis.typeface = typeface
                xAxis.axisMinimum = 0f
                xAxis.position = XAxis.XAxisPosition.BOTTOM
                xAxis.axisTitle = zmlPageChart.xAxisTitle
                xAxis.setDrawGridLines(false)
                xAxis.maxLabelWidthInDp =
                    context.resources.getDimension(R.dimen.column_chart_xlabel_max_height).toInt()
                xAxis.labelRotationAngle = 65f
                // The same padding scheme as ungrouped bars, so x = 1..N line up with the real
                // labels.
                axisLabels.add(0, "")
                axisLabels.add("")
                xAxis.axisMaximum = (axisLabels.size - 1).toFloat()
                xAxis.labelCount = axisLabels.size
                xAxis.valueFormatter = XAxisValueFormatter(axisLabels)
                xAxis.granularity = 1f

                // Configure Y-Axis
                lineChart.axisRight.isEnabled = false

                lineChart.axisLeft.setDrawGridLines(false)
                lineChart.axisLeft.typeface = typeface
                lineChart.axisLeft.axisTitle = zmlPageChart.yAxisTitle
                lineChart.axisLeft.spaceBottom = 10F
                applyDefaultConfigForNegativeYValuesRendering(lineChart.axisLeft)

                // Setting the chart data
                val lineData = LineData(lineGraphList)
                lineChart.data = lineData
                lineChart.marker = ChartMarker(lineChart)
                lineChart
            }
            // Scatter chart
            608 -> {
                // One ScatterDataSet per series, each taking the next default shape in turn and a
                // colour from the combined list. Points are 5dp in size.
                val scatterChart = ScatterChart(context)
                chartViewHeight = context.resources.getDimension(R.dimen.column_chart_height).toInt()
                val shapes = ScatterChart.ScatterShape.getAllDefaultShapes()
                val scatterGraphList = ArrayList<IScatterDataSet>(zmlPageChart.dataColumnGroupCount)
                val zmlChartData = zmlPageChart.columnDataList ?: ArrayList()
                val lineSetCount = zmlPageChart.dataColumnGroupCount
                for (lineSetIndex in 0..<lineSetCount) {
                    val entries = ArrayList<Entry>()
                    val zmlChartDataSize = zmlChartData.size
                    for (columnIndex in 0..<zmlChartDataSize) {
                        val xValue = columnIndex + 1
                        val columnData = zmlChartData[columnIndex]
                        val yValue = ZMLUtil.getFloatFromArray(columnData.values, lineSetIndex, 0f)
                        val entry = Entry(xValue.toFloat(), yValue)
                        // get series name or label from the column entry instead of chart series list
                        entry.setXYLabels(columnData.xValue, columnData.getSeriesNameForValue(lineSetIndex), yValue)
                        entries.add(entry)
                        if (lineSetIndex == 0) {
                            axisLabels.add(columnData.xValue)
                        }
                    }
                    val chartSeries = ZMLUtil.getValueFromList(zmlPageChart.seriesList, lineSetIndex, null)
                    val dataSet = ScatterDataSet(entries, chartSeries?.seriesName ?: "")
                    // Shapes repeat once there are more series than default shapes.
                    val assignedShape = shapes[lineSetIndex % shapes.size]
                    dataSet.scatterShape = assignedShape
                    dataSet.scatterShapeSize = dpToPx(5f)
                    val assignedColor = colors[lineSetIndex % colors.size]
                    dataSet.color = assignedColor
                    dataSet.setDrawValues(false)
                    scatterGraphList.add(dataSet)
                }

                // Configure X-Axis
                val xAxis = scatterChart.xAxis
                xAxis.typeface = typeface
                xAxis.axisMinimum = 0f
                xAxis.position = XAxis.XAxisPosition.BOTTOM
                xAxis.axisTitle = zmlPageChart.xAxisTitle
                xAxis.setDrawGridLines(false)
                axisLabels.add(0, "")
                axisLabels.add("")
                xAxis.maxLabelWidthInDp =
                    context.resources.getDimension(R.dimen.column_chart_xlabel_max_height).toInt()
                xAxis.labelRotationAngle = 65f
                xAxis.axisMaximum = (axisLabels.size - 1).toFloat()
                xAxis.labelCount = axisLabels.size
                xAxis.valueFormatter = XAxisValueFormatter(axisLabels)
                xAxis.granularity = 1f

                // Configure Y-Axis
                scatterChart.axisRight.isEnabled = false
                scatterChart.axisLeft.setDrawGridLines(false)
                scatterChart.axisLeft.typeface = typeface
                scatterChart.axisLeft.spaceBottom = 10F
                applyDefaultConfigForNegativeYValuesRendering(scatterChart.axisLeft)
                scatterChart.axisLeft.axisTitle = zmlPageChart.yAxisTitle

                // Setting the chart data
                val scatterData = ScatterData(scatterGraphList)
                scatterChart.data = scatterData
                scatterChart.marker = ChartMarker(scatterChart)
                scatterChart
            }
            // Radar charts
            611,
            612 -> {
                val radarChart = RadarChart(context)
                chartViewHeight = ZMLUtil.dpToPx(400)
                radarChart.setExtraTopOffset(5F)
                radarChart.isRotationEnabled = false
                axisLabels.clear()
                val radarGraphList: ArrayList<IRadarDataSet>
                // Stacked radar keeps a single running total per column, shared across every data
                // set and stack level, with positive and negative values added together. Example:
                // 3 then -2 at one column plot at 3 and then 1. The labels keep the raw values.
                if (isStackedChart && !ZMLUtil.isEmptyList(zmlPageChart.dataSets)) {
                    val dataSets = zmlPageChart.dataSets ?: ArrayList()
                    radarGraphList = ArrayList(zmlPageChart.maxStackValuesSize)
                    val dataSetSize = dataSets.size
                    var yAxisData: FloatArray? = null
                    for (dataSetIndex in 0..<dataSetSize) {
                        val chartDataSet = dataSets[dataSetIndex]
                        val zmlChartData = chartDataSet.columnData
                        if (dataSetIndex == 0) {
                            yAxisData = FloatArray(zmlChartData.size)
                        }
                        val maxStackValuesSize = chartDataSet.maxStackValuesSize
                        for (stackPosition in 0..<maxStackValuesSize) {
                            val chartSeries = ZMLUtil.getValueFromList(chartDataSet.chartSeries, stackPosition, null)
                            val dataSeriesName = chartSeries?.seriesName ?: ""
                            val entries = ArrayList<RadarEntry>()
                            val zmlChartDataSize = zmlChartData.size
                            for (columnIndex in 0..<zmlChartDataSize) {
                                val columnData = zmlChartData[columnIndex]
                                val yValue = ZMLUtil.getFloatFromArray(columnData.values, stackPosition, 0f)
                                if (dataSetIndex == 0 && stackPosition == 0) {
                                    axisLabels.add(columnData.xValue)
                                }
                                yAxisData!![columnIndex] = yAxisData[columnIndex] + yValue
                                val entry = RadarEntry(yAxisData[columnIndex])

                                entry.setXYLabels(columnData.xValue, dataSeriesName, yValue)
                                entries.add(entry)
                            }

                            // To differentiate the multiple datasets (Series) of chart
                            val set1 = RadarDataSet(entries, dataSeriesName)
                            set1.setStackedChart(true)
                            val assignedColor = colors[(chartDataSet.maxStackValuesSize * dataSetIndex + stackPosition) % colors.size]
                            set1.color = assignedColor
                            set1.fillColor = assignedColor
                            set1.fillAlpha = 255
                            set1.setDrawValues(false)
                            set1.setDrawFilled(true)
                            // As with stacked lines, inserting at the front puts the last,
                            // largest-total layer first.
                            radarGraphList.add(0, set1)
                        }
                    }
                } else {
                    val lineSetCount = zmlPageChart.dataColumnGroupCount
                    val zmlChartData = zmlPageChart.columnDataList ?: ArrayList()
                    radarGraphList = ArrayList(lineSetCount)
                    for (lineSetIndex in 0..<lineSetCount) {
                        val chartSeries = ZMLUtil.getValueFromList(zmlPageChart.seriesList, lineSetIndex, null)
                        val dataSeriesName = chartSeries?.seriesName ?: ""
                        val entries = ArrayList<RadarEntry>()
                        val zmlChartDataSize = zmlChartData.size
                        for (columnIndex in 0..<zmlChartDataSize) {
                            val columnData = zmlChartData[columnIndex]
                            val yValue = ZMLUtil.getFloatFromArray(columnData.values, lineSetIndex, 0f)
                            val entry = RadarEntry(yValue)
                            entry.setXYLabels(columnData.xValue, dataSeriesName, yValue)
                            entries.add(entry)
                            if (lineSetIndex == 0) {
                                axisLabels.add(columnData.xValue)
                            }
                        }
                        val set1 = RadarDataSet(entries, dataSeriesName)
                        val assignedColor = zmlPageChart.dataColors[lineSetIndex % zmlPageChart.dataColors.size]
                        set1.color = assignedColor
                        set1.fillColor = assignedColor
                        set1.setDrawValues(false)
                        set1.setDrawFilled(607 != zmlPageChart.chartType)
                        radarGraphList.add(set1)
                    }
                }

                // X-Axis marker
                val xAxis = radarChart.xAxis
                xAxis.typeface = typeface
                xAxis.axisTitle = zmlPageChart.xAxisTitle

                val yAxis = radarChart.yAxis
                // Value labels on the radial axis are hidden.
                yAxis.setDrawLabels(false)

                // Only a trailing empty label is added; radar entries carry no x position, so
                // there is no leading padding.
                axisLabels.add("")
                xAxis.labelCount = axisLabels.size
                xAxis.valueFormatter = XAxisValueFormatter(axisLabels)

                //Setting chart data
                val data = RadarData(radarGraphList)
                radarChart.data = data
                radarChart.marker = ChartMarker(radarChart)
                radarChart
            }
            // Pie and doughnut charts
            613,
            614,
            615 -> {
                // Pie (613) has no hole; the semi doughnut (615) spans 180 degrees, rotated to
                // start at 180. The remaining type keeps the library's default hole. Only each
                // column's first value is used.
                val pieChart = PieChart(context)
                pieChart.setDrawEntryLabels(false)
                pieChart.setRotationEnabled(false)
                pieChart.transparentCircleRadius = 0f
                if (613 == zmlPageChart.chartType) {
                    pieChart.holeRadius = 0f
                } else if (615 == zmlPageChart.chartType) {
                    pieChart.maxAngle = 180f
                    pieChart.rotationAngle = 180f
                }
                axisLabels.clear()
                val zmlChartData = zmlPageChart.columnDataList ?: ArrayList()
                val yValues = ArrayList<PieEntry>()
                val chartDataSize = zmlChartData.size
                for (columnIndex in 0..<chartDataSize) {
                    val columnData = zmlChartData[columnIndex]
                    val yValue = ZMLUtil.getFloatFromArray(columnData.values, 0, 0f)
                    // get series name or label from the column entry instead of chart series list
                    val pieEntry = PieEntry(Math.abs(yValue), columnData.xValue)
                    pieEntry.setXYLabels(
                        columnData.xValue,
                        columnData.getSeriesNameForValue(0),
                        yValue
                    )
                    yValues.add(pieEntry)
                    axisLabels.add(columnData.xValue)
                }
                val dataSet = PieDataSet(yValues, "")
                dataSet.valueTextSize = 10f
                dataSet.sliceSpace = 1f
                dataSet.colors = colors
                dataSet.setDrawValues(false)
                dataSet.selectionShift = 5f
                val data = PieData(dataSet)

                // Setting data to the chart
                pieChart.data = data
                // Tap highlighting is off in the embedded chart; it is set off again for every
                // chart below.
                pieChart.isHighlightPerTapEnabled = false

                pieChart.marker = ChartMarker(pieChart)

                // Adding extra space around the chart; the semi doughnut gets no top and bottom offsets
                if (615 != zmlPageChart.chartType) {
                    pieChart.extraTopOffset = 8F
                    pieChart.extraBottomOffset = 8F
                }
                pieChart.extraLeftOffset = 8F
                pieChart.extraRightOffset = 8F
                pieChart
            }
            // Funnel chart
            616 -> {
                // The funnel uses each column's first value as given, with no absolute value, and
                // takes its colours from the combined list.
                val funnelChart = FunnelChart(context)
                funnelChart.setExtraOffsets(12F, 15F, 12F, 12F)
                funnelChart.setDrawValues(true)
                axisLabels.clear()
                val zmlChartData = zmlPageChart.columnDataList ?: ArrayList()
                val yValues = ArrayList<PieEntry>()
                val chartDataSize = zmlChartData.size
                for (columnIndex in 0..<chartDataSize) {
                    val columnData = zmlChartData[columnIndex]
                    val yValue = ZMLUtil.getFloatFromArray(columnData.values, 0, 0f)
                    // get series name or label from the column entry instead of chart series list
                    val entry = PieEntry(yValue, columnData.xValue)
                    entry.setXYLabels(
                        columnData.xValue,
                        columnData.getSeriesNameForValue(0),
                        yValue
                    )
                    yValues.add(entry)
                    axisLabels.add(columnData.xValue)
                }

                val funnelDataSet = FunnelDataSet(yValues, "")
                funnelDataSet.valueTypeface = typeface
                funnelDataSet.valueTextSize = 10f
                funnelDataSet.sliceSpace = 1f
                funnelDataSet.colors = colors
                funnelDataSet.setDrawValues(false)
                // Setting data to the chart
                funnelChart.data = PieData(funnelDataSet)
                funnelChart
            }
            else -> {
                val view = View(context)
                view.setBackgroundColor(Color.WHITE)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                view.minimumHeight = ZMLUtil.dpToPx(200)
                chartRootContainer.addView(view)
                return chartRootContainer
            }
        }

        // Settings shared by bar, line and scatter charts: no highlight while dragging, zoom
        // capped at 10x on each axis, and 12dp axis title text. On horizontal bars the axes swap
        // roles, so the title paddings go to the x axis and the right axis instead of the left
        // axis and the x axis.
        val isBarLineChartBase = chart is BarLineChartBase<*>
        if (isBarLineChartBase) {
            val barLineChartBase = chart as BarLineChartBase<*>
            // To disable the multi touch to prevent showing the selectedBar/line color in multiple positions.
            barLineChartBase.isHighlightPerDragEnabled = false

            val axisNameFontSize = dpToPx(12)
            barLineChartBase.xAxis.maxLabelWidthInDp = context.resources.getDimension(R.dimen.column_chart_xlabel_max_height).toInt()
            barLineChartBase.viewPortHandler.setMaximumScaleX(10F)
            barLineChartBase.viewPortHandler.setMaximumScaleY(10F)
            val axisNamePadding = ZMLUtil.dpToPx(12)
            if (chart is HorizontalBarChart) {
                chart.xAxis.titleTopPadding = axisNamePadding
                chart.xAxis.titleBottomPadding = dpToPx(1f).toInt()
                barLineChartBase.axisRight.titleRightPadding = axisNamePadding
                barLineChartBase.axisRight.titleLeftPadding = ZMLUtil.dpToPx(3f)
            } else {
                barLineChartBase.axisLeft.titleLeftPadding = axisNamePadding
                barLineChartBase.axisLeft.titleRightPadding = ZMLUtil.dpToPx(6f)
                barLineChartBase.xAxis.titleBottomPadding = axisNamePadding
                barLineChartBase.xAxis.titleTopPadding = dpToPx(3f).toInt()
            }
            barLineChartBase.xAxis.titleTextSize = axisNameFontSize
            barLineChartBase.axisLeft.titleTextSize = axisNameFontSize
            barLineChartBase.axisRight.titleTextSize = axisNameFontSize
        }
        // Horizontal legends may take up to 95 percent of the chart and get 10dp padding on all
        // but one side, chosen by top or bottom alignment; centre alignment keeps the default
        // padding. Vertical legends are limited to 25 percent, with a zero side chosen by left or
        // right alignment.
        if (isBarLineChartBase || chart is PieRadarChartBase<*> || chart is FunnelChart) {
            val legendRLtextPadding = ZMLUtil.dpToPx(10)
            val legendTBtextPadding = ZMLUtil.dpToPx(10)
            // Legend position style
            if (legendOrientation == Legend.LegendOrientation.HORIZONTAL) {
                // 5% left and right space reserved for the legend box to support desire layout otherwise
                // legend will be truncated based on the chart size
                chart.setLegendMaxSize(0.95f)
                when (legendVerticalAlignment) {
                    Legend.LegendVerticalAlignment.TOP ->
                        chart.setLegendPadding(
                            legendRLtextPadding,
                            legendTBtextPadding,
                            legendRLtextPadding,
                            0
                        )
                    Legend.LegendVerticalAlignment.BOTTOM ->
                        chart.setLegendPadding(
                            legendRLtextPadding,
                            0,
                            legendRLtextPadding,
                            legendTBtextPadding
                        )
                    else -> {}
                }
            } else {
                // 25% of the chart reserved for the legend box
                chart.setLegendMaxSize(0.25f)
                when (legendHAlignment) {
                    Legend.LegendHorizontalAlignment.LEFT ->
                        chart.setLegendPadding(
                            legendTBtextPadding,
                            legendRLtextPadding,
                            0,
                            legendRLtextPadding
                        )
                    Legend.LegendHorizontalAlignment.RIGHT ->
                        chart.setLegendPadding(
                            legendRLtextPadding,
                            legendRLtextPadding,
                            0,
                            legendRLtextPadding
                        )
                    else -> {}
                }
            }
        }

        // Updating typeface for Legend
        chart.legend.typeface = typeface
        val chartMarker = chart.marker
        if (chartMarker is TooltipMarker) {
            chartMarker.setTextTypeface(typeface)
        }
        // The chart's height comes from minimumHeight, not from its layout params. The value is
        // also stored in a tag, so it can be read back when the chart returns from the dialog.
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        chart.layoutParams = LinearLayout.LayoutParams(params)
        chart.minimumHeight = chartViewHeight
        chart.setTag(R.id.chart_minimum_height_tag, chartViewHeight)

        chart.isHighlightPerTapEnabled = false
        // An empty description stops the library from drawing its default description text.
        chart.description = Description().apply { text = "" }

        // Setting legend position
        if ("none".equals(legendPosition, true)) {
            chart.legend.isEnabled = false
        } else {
            chart.legend.verticalAlignment = legendVerticalAlignment
            chart.legend.horizontalAlignment = legendHAlignment
            chart.legend.orientation = legendOrientation
        }
        chartRootContainer.addView(chart)
        chartRootContainer.minimumHeight = chartViewHeight
        // A dialog is created for every chart, even one that is never opened. Its size is set when
        // it starts and again on each configuration change, using the current orientation.
        val materialDialog = CustomDialog(context)
        materialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        materialDialog.setContentView(R.layout.chart_dialog_layout)
        materialDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val dialogRootContainer = materialDialog.findViewById<CustomRelativeLayout>(
            R.id.chart_dialog_container
        )
        materialDialog.setOnDialogStartListener(object : CustomDialog.OnDialogStartListener {
            override fun onDialogStart(dialog: Dialog) {
                val configuration = context.resources.configuration
                setWidthAndHeightToChartDialog(dialog, configuration, dialogRootContainer, chart)
            }
        })
        dialogRootContainer.onConfigChangeListener = object : OnConfigChangeListener {
            override fun onConfigChanged(layout: View, config: Configuration) {
                setWidthAndHeightToChartDialog(materialDialog, config, dialogRootContainer, chart)
            }
        }
        val chartGestureListener = ChartGestureListener(
            materialDialog,
            chart,
            dialogRootContainer,
            zmlPageChart
        )
        chart.onChartGestureListener = chartGestureListener
        val finalChartViewHeight = chartViewHeight

        // Restore the chart into its container when the dialog is dismissed
        materialDialog.setOnDismissListener {
            chart.legend.setLegendScrollY(0f)
            chart.isHighlightPerTapEnabled = false
            chart.highlightValue(0f, -1)
            chart.minimumHeight = finalChartViewHeight
            if (chart is BarLineChartBase<*>) {
                chart.isHighlightPerDragEnabled = false
            }
            dialogRootContainer.removeAllViews()
            chartRootContainer.addView(chart)
        }
        return chartRootContainer
    }

    /**
     * Applied to every non-percent value axis: the axis starts at zero, a zero line is drawn in a
     * fixed colour, and extra bottom space is only added when values go negative.
     */
    private fun applyDefaultConfigForNegativeYValuesRendering(yAxis: YAxis) {
        yAxis.let {
            it.setStartFromZero(true)
            it.setDrawZeroLine(true)
            it.setApplyBottomSpaceForNegativeValuesOnly(true)
            it.setIgnoreZeroLineForZeroMinValue(true)
            it.setZeroLineColor(Color.parseColor("#bfbfbf"))
        }
    }

    /**
     * Gauge types 1 and 2 are circular gauges with a needle (type 2 sets the needle height to 1),
     * type 3 is circular with colour ranges, type 4 is circular with neither, and type 5 is a line
     * gauge that gets a 200dp minimum height on stacked pages. Any other type shows an error
     * message. The minimum is always 0, and the target marker is drawn only for a target of 0 or
     * more.
     */
    private fun getGaugeView(zmlPage: ZMLPage?, zmlPageGauge: PageGauge): IView {
        val rootView = getElementContainer(zmlPageGauge)
        rootView.setTag(R.id.elementInstance, zmlPageGauge)
        val gaugeType = zmlPageGauge.gaugeType
        var gaugeView: AbstractGaugeView? = null
        if (gaugeType == 1) {
            gaugeView = CircleGaugeView(context)
            gaugeView.gaugeType = 1
            val indicator = NeedleIndicator()
            indicator.setIndicatorColor(zmlPageGauge.needleColor)
            gaugeView.indicator = indicator
        } else if (gaugeType == 2) {
            gaugeView = CircleGaugeView(context)
            gaugeView.gaugeType = 2
            val indicator = NeedleIndicator()
            indicator.setIndicatorColor(zmlPageGauge.needleColor)
            indicator.setIndicatorHeight(1f)
            gaugeView.indicator = indicator
        } else if (gaugeType == 3) {
            gaugeView = CircleGaugeView(context)
            gaugeView.setRanges(zmlPageGauge.getRanges())
            gaugeView.gaugeType = 3
        } else if (gaugeType == 4) {
            gaugeView = CircleGaugeView(context)
            gaugeView.gaugeType = 4
        } else if (gaugeType == 5) {
            val lineGaugeView = LineGaugeView(context)
            lineGaugeView.lineGaugeType = 1
            if (zmlPage?.layoutType == "stacked") {
                lineGaugeView.minimumHeight = dpToPx(200).toInt()
            }
            gaugeView = lineGaugeView
        }
        if (gaugeView != null) {
            gaugeView.typefaceProvider = this
            gaugeView.filledColor = zmlPageGauge.filledColor
            gaugeView.nonFilledColor = zmlPageGauge.nonFilledColor
            gaugeView.minValue = 0f.toDouble()
            gaugeView.maxValue = zmlPageGauge.maximumValue
            gaugeView.progressValueString = zmlPageGauge.progressValueString
            gaugeView.progressValue = zmlPageGauge.progressValue
            gaugeView.targetValue = zmlPageGauge.targetValue
            gaugeView.isDrawTargetValue = zmlPageGauge.targetValue >= 0
            gaugeView.valueTextStyle = zmlPageGauge.progressValueStyle
            gaugeView.targetValueTextStyle = zmlPageGauge.targetValueStyle
            gaugeView.minmaxValueTextStyle = zmlPageGauge.minMaxValueStyle
            gaugeView.targetMarkerColor = zmlPageGauge.targetMarkerColor
            gaugeView.displayName = zmlPageGauge.displayName
            val padding = dpToPx(20f).toInt()
            val targetValueHeight = dpToPx(3f).toInt()
            // The bottom padding is 3dp smaller than the other sides. Each value is truncated to
            // pixels separately, so 20dp at 2.5 density gives 50px, and the bottom gets 50 minus
            // 7, which is 43px.
            gaugeView.setPadding(padding, padding, padding, padding - targetValueHeight)
            rootView.addView(gaugeView)
            // The gauge starts its value animation as soon as it is built, before it is attached
            // to a window.
            gaugeView.animateValue()
        } else {
            // Gauge default case display Error message
            val errorMsg = context.getString(R.string.commonerror_erroroccured)
            rootView.addView(getErrorMessageTextView(errorMsg))
        }
        return rootView
    }

    /**
     * A height string that parses to a number is used as dp. A missing or unparsable height falls
     * back to WRAP_CONTENT, which becomes 400dp. The WebView client replaces the default one set
     * by getWebView so that each navigation passes through handleWidgetJSRequest first; URLs it
     * does not handle go to the normal WebViewClient behaviour.
     */
    private fun getWidgetView(zmlPageWidget: PageWidget): IView {
        val rootView = getElementContainer(zmlPageWidget)
        val widgetHeight = ZMLUtil.stringToInt(zmlPageWidget.height, ViewGroup.LayoutParams.WRAP_CONTENT)
        val widgetHeightInPx = if (widgetHeight == ViewGroup.LayoutParams.WRAP_CONTENT) dpToPx(400) else dpToPx(widgetHeight)
        val webView = getWebView(widgetHeightInPx.toInt())
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                handleWidgetJSRequest(view, url) || super.shouldOverrideUrlLoading(view, url)

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleWidgetJSRequest(view, request.url.toString()) || super.shouldOverrideUrlLoading(view, request)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        }
        if (ZMLUtil.IS_DEBUG_MODE) {
            Log.d("ZML Log", "Widget Url : " + zmlPageWidget.widgetUrl)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(ZMLUtil.IS_DEBUG_MODE)
        }
        // Passing false clears only the in-memory cache; files on disk are kept.
        webView.clearCache(false)
        webView.loadUrl(zmlPageWidget.widgetUrl)
        rootView.addView(webView)
        return rootView
    }

    /**
     * A URL counts as handled only when the view is a CustomWebView and the helper returns true.
     * An exception from the helper is treated as not handled, so the WebView goes on with the
     * navigation.
     */
    private fun handleWidgetJSRequest(view: WebView, url: String): Boolean {
        if (ZMLUtil.IS_DEBUG_MODE) {
            Log.d("ZML Log", "Widget Intercept Url : $url")
        }
        return try {
            view is CustomWebView && zmlHelper?.handleWidgetJSRequest(view, url) == true
        } catch (e: Exception) {
            // Not handled
            false
        }
    }

    /**
     * A transparent search background becomes white. The background image and overlay are applied
     * like a column's, and the query listener gets both the element and this builder.
     */
    private fun getSearchView(search: PageSearch): IView {
        val backgroundColor =
            if (ZMLUtil.isTransparentColor(search.backgroundColor)) {
                Color.WHITE
            } else {
                search.backgroundColor
            }
        val rootView = SearchElementLayout(context, search, this)
        rootView.setBackgroundColor(backgroundColor)
        val params = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rootView.setLayoutParams(params)

        search.backgroundImage?.let {
            setBackgroundImageToElementView(it, rootView)
        }

        if (!ZMLUtil.isTransparentColor(search.overlayColor)) {
            rootView.setOverlayColor(search.overlayColor)
        }
        rootView.searchQueryListener = SearchQueryListener(search, this)
        return rootView
    }

    /**
     * Returns null when there is no helper or it builds no viewer, so the element and its divider
     * are left out of the page.
     */
    private fun getViewerLayout(viewer: Viewer): IView? {
        val rootView = getElementContainer(viewer)
        val viewerLayout = zmlHelper?.getViewerLayout(viewer, rootView)
        if (viewerLayout != null) {
            rootView.addView(viewerLayout)
            return rootView
        }
        return null
    }

    /**
     * Shared full-width container for gauges, widgets and viewers, white unless the element has
     * its own colour. Only element types 3, 6 and 7 get a hidden loader that refresh can show.
     */
    private fun getElementContainer(element: PageElement): CustomLinearLayout {
        val rootView = CustomLinearLayout(context)
        rootView.layoutParams = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (ZMLUtil.isTransparentColor(element.bgColor)) {
            rootView.setBackgroundColor(Color.WHITE)
        } else {
            rootView.setBackgroundColor(element.bgColor)
        }
        if (element.elementType == 3 ||
            element.elementType == 6 ||
            element.elementType == 7
        ) {
            rootView.addView(getContentLoader(View.GONE))
        }
        return rootView
    }

    /**
     * One legend entry per series, name and colour; a null list gives an empty legend.
     */
    private fun getLegendDataList(chartSeriesList: List<ChartSeries>?): List<LegendData> {
        val legendDataList = ArrayList<LegendData>()
        if (chartSeriesList != null) {
            for (chartSeries in chartSeriesList) {
                legendDataList.add(LegendData(chartSeries.seriesName, chartSeries.seriesColor))
            }
        }
        return legendDataList
    }

    /**
     * Portrait dialogs fill the full device width and 80 percent of the height; landscape uses 80
     * percent of the width and 90 percent of the height. Example: a 1080x2000 portrait screen
     * gives 1080x1600. Each call also adds a new global layout listener to the container.
     */
    private fun setWidthAndHeightToChartDialog(materialDialog: Dialog, config: Configuration, dialogRootContainer: View, chart: View) {
        val window = materialDialog.window ?: return
        val lp = window.attributes
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.width = (ZMLUtil.deviceWidth * 1.0).toInt()
            lp.height = (ZMLUtil.deviceHeight * 0.8).toInt()
        } else {
            lp.width = (ZMLUtil.deviceWidth * 0.8).toInt()
            lp.height = (ZMLUtil.deviceHeight * 0.9).toInt()
        }
        materialDialog.window!!.attributes = lp
        dialogRootContainer.viewTreeObserver.addOnGlobalLayoutListener(ChartDialogLayoutListener(dialogRootContainer, chart))
    }

    /**
     * Columns and rows get base params built from their type, with height -3. Type 5 columns wrap
     * their width and type 1 rows fill it, while other rows wrap both ways. Model alignment codes
     * are translated, defaulting to 110 and 120. Every other element starts from the view's own
     * default params. Explicit width, height and margins from the model are then applied on top.
     */
    private fun setLayoutParamsToView(element: PageElement?, zmlView: IZMLView?) {
        if (element == null || zmlView == null) {
            return
        }
        var layoutParams: VirtualLayout.VirtualLayoutParams
        if (element is PageColumn) {
            layoutParams = if (element.elementType == 5) {
                VirtualLayout.VirtualLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    -3
                )
            } else {
                VirtualLayout.VirtualLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    -3
                )
            }
            layoutParams.hGravity = getHGravity(element.hAlignInternal, 110)
            layoutParams.vGravity = getVGravity(element.vAlignInternal, 120)
        } else if (element is PageRow) {
            layoutParams = if (element.elementType == 1) {
                VirtualLayout.VirtualLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    -3
                )
            } else {
                VirtualLayout.VirtualLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            layoutParams.hGravity = getHGravity(element.hAlignInternal, 110)
            layoutParams.vGravity = getVGravity(element.vAlignInternal, 120)
        } else {
            layoutParams = zmlView.defaultLayoutParams
        }
        setWidthAndHeightToParams(element, layoutParams)
        setMarginsToParam(element, layoutParams)
        zmlView.setLayoutParams(layoutParams)
    }

    /**
     * Each margin is converted from dp and truncated to whole pixels on its own.
     */
    private fun setMarginsToParam(element: PageElement, layoutParams: ViewGroup.MarginLayoutParams) {
        layoutParams.setMargins(
            dpToPx(element.marginLeft).toInt(),
            dpToPx(element.marginTop).toInt(),
            dpToPx(element.marginRight).toInt(),
            dpToPx(element.marginBottom).toInt()
        )
    }

    /**
     * Width "auto" wraps, "fill" gives -3, and a value ending in "%" sets width 0 plus a weight
     * parsed from the whole string with default 0. Anything else is read as a dp size. Height
     * follows the same rules, except that a percentage is only used outside list items. Null or
     * empty strings leave the params unchanged.
     */
    private fun setWidthAndHeightToParams(
        element: PageElement?,
        layoutParams: VirtualLayout.VirtualLayoutParams?,
        isListItemView: Boolean = false
    ) {
        if (element == null || layoutParams == null) {
            return
        }
        element.width?.let { width ->
            if (!TextUtils.isEmpty(width)) {
                if (width.equals("auto", ignoreCase = true)) {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                } else if (width.equals("fill", ignoreCase = true)) {
                    layoutParams.width = -3
                } else if (width.endsWith("%")) {
                    layoutParams.width = 0
                    layoutParams.weight = ZMLUtil.stringToFloat(width, 0f)
                } else {
                    layoutParams.width = dpToPx(width).toInt()
                }
            }
        }
        element.height?.let { height ->
            if (!TextUtils.isEmpty(height)) {
                if (height.equals("auto", ignoreCase = true)) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                } else if (height.equals("fill", ignoreCase = true)) {
                    layoutParams.height = -3
                } else if (!isListItemView || !height.endsWith("%")) {
                    // For list items a percentage height is ignored
                    layoutParams.height = dpToPx(height).toInt()
                }
            }
        }
    }

    /**
     * A single-line, ellipsized title whose colour is applied as given, without dark-theme
     * mapping. Card pages get 8dp top padding instead of 16dp. An INVISIBLE title keeps its height
     * in the layout but shows nothing.
     */
    internal fun getElementTitleView(zmlPage: ZMLPage?, title: Title, marginView: Boolean): IView {
        val elementTitleView = CustomTextView(context)
        val params = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        elementTitleView.id = R.id.elementTitle
        elementTitleView.isSingleLine = true
        elementTitleView.ellipsize = TextUtils.TruncateAt.END
        elementTitleView.layoutParams = params
        elementTitleView.text = title.title
        elementTitleView.setTextColor(title.textStyle.textColor)
        elementTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizePx(title.textStyle.textSize))
        elementTitleView.typeface = getTextTypeface(title.textStyle)

        //If isCardLayout add separate padding value ot title
        elementTitleView.setPadding(
            dpToPx(6).toInt(),
            if (isCardView(zmlPage)) dpToPx(8).toInt() else dpToPx(16).toInt(),
            dpToPx(6).toInt(),
            dpToPx(8).toInt()
        )
        if (marginView) {
            elementTitleView.visibility = View.INVISIBLE
        } else {
            elementTitleView.visibility = View.VISIBLE
        }
        return elementTitleView
    }

    /**
     * A full-size frame with a centred 30dp spinner and the contentLoader id. Every caller here
     * passes GONE; refresh shows it later.
     */
    private fun getContentLoader(status: Int): View {
        val contentLoaderLayout = CustomFrameLayout(context)
        contentLoaderLayout.id = R.id.contentLoader
        val loadingProgressBar = ProgressBar(context)
        val progressBarParams = FrameLayout.LayoutParams(dpToPx(30).toInt(), dpToPx(30).toInt()).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        }
        loadingProgressBar.layoutParams = progressBarParams
        contentLoaderLayout.addView(loadingProgressBar)
        val params = VirtualLayout.VirtualLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        contentLoaderLayout.layoutParams = params
        contentLoaderLayout.visibility = status
        return contentLoaderLayout
    }

    /**
     * Only values holding a ${...} placeholder are tagged. The HTML-parsed value is stored under
     * field_names_tag. A nanoTime string becomes the view's plain tag, replacing any earlier one,
     * and is recorded in fieldTags for the enclosing panel. Example: "Total ${Amount}" is tagged;
     * "$Amount" is not.
     */
    private fun setFieldsTagToViewAndUpdateList(value: String?, view: View) {
        if (value.isNullOrBlank() || !containsFieldPlaceHolder(value)) {
            return
        }
        // For passing placeholders' field names value along with UI element for refreshing the elements
        view.setTag(R.id.field_names_tag, ZMLUtil.fromHTML(value))
        val viewKey = System.nanoTime().toString()
        view.tag = viewKey
        fieldTags.add(viewKey)
    }

    // Matching the ${values} from the given string input
    private fun containsFieldPlaceHolder(input: String): Boolean {
        val placeholderStartIndex = input.indexOf("\${", 0)
        if (placeholderStartIndex != -1) {
            val placeholderEndIndex = input.indexOf("}", placeholderStartIndex + 2)
            return placeholderEndIndex != -1
        }
        return false
    }

    /**
     * Shows a broken-element icon; tapping it opens a tooltip with the element's error message, or
     * a generic one when the message is null, shifted by up to 20dp.
     */
    private fun getErrorView(context: Context, errorMessage: String?): IView {
        val errorImageView = CustomImageView(context)
        errorImageView.layoutParams = VirtualLayout.VirtualLayoutParams(
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        errorImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_broken_element))
        errorImageView.setOnClickListener {
            Tooltip.create(context).run {
                withMessage(errorMessage ?: context.resources.getString(R.string.commonerror_erroroccured))
                setMessageTypeface(getTextTypeface(context, FontInfo(FontFamily.DEFAULT, FontStyle.REGULAR)))
                setTooltipElevation(dpToPx(3f).toInt())
                //20dp added in x-axis for the purpose of to show that tooltip
                // is over the small error icon
                maxXOffset = dpToPx(20f).toInt()
                show(errorImageView)
            }
        }
        return errorImageView
    }

    /**
     * A centred message at least 200dp tall with a fixed grey text colour, used for no-data charts
     * and unknown gauge types. textSize here is set in sp.
     */
    private fun getErrorMessageTextView(errorMessage: String): TextView {
        val errorMsgTextView: TextView = CustomTextView(context)
        errorMsgTextView.setTextColor(Color.parseColor("#444444"))
        errorMsgTextView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        errorMsgTextView.minimumHeight = dpToPx(200).toInt()
        errorMsgTextView.gravity = Gravity.CENTER
        errorMsgTextView.text = errorMessage
        errorMsgTextView.textSize = 16f
        errorMsgTextView.typeface = getTextTypeface(
            context,
            FontInfo(FontFamily.DEFAULT, FontStyle.REGULAR)
        )
        errorMsgTextView.setPadding(0, 0, 0, dpToPx(2).toInt())
        return errorMsgTextView
    }

    /**
     * A general-purpose WebView with JavaScript and DOM storage on, zoom by gesture with no
     * on-screen controls, and text zoom fixed at 100. Its height is given by the caller and its
     * width matches the parent. It is tied to the helper's lifecycle when one is provided.
     * Location, camera and microphone requests are allowed, and media may autoplay on API levels
     * above 16.
     */
    private fun getWebView(size: Int): CustomWebView {
        val webView = CustomWebView(context)
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true

        //Setting Configuration to WebView
        val webSettings = webView.settings
        webSettings.builtInZoomControls = true
        webSettings.javaScriptEnabled = true
        webSettings.displayZoomControls = false
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        // To handle dynamic font size change in device settings
        webSettings.textZoom = 100
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
        val lifecycleOwner = zmlHelper?.getLifecycleOwner()
        if (lifecycleOwner != null) {
            lifecycleOwner.lifecycle.addObserver(WebviewLifecycleObserver(webView))
        }
        // New-window requests get another WebView built by this same method, with the same
        // settings; closing a window does nothing here.
        val multiWindowHelper: CustomWebChromeClient.MultiWindowHelper = object : CustomWebChromeClient.MultiWindowHelper {
            override fun getWebViewForNewWindow(): WebView {
                return getWebView(ViewGroup.LayoutParams.MATCH_PARENT)
            }

            override fun onCloseWindow(webView: WebView) {
            }
        }

        //Setting chrome client for new window support
        val customWebChromeClient = CustomWebChromeClient(zmlHelper?.getChromeClientHelper()).apply {
            // Setting the GeoLocation access to webView to true
            isGeoLocationAllowedInWebView = true
            // Setting the CameraMic access to webView to true
            isCameraMicrophoneAccessAllowedInWebView = true
            this.multiWindowHelper = multiWindowHelper
        }
        webView.setWebChromeClient(customWebChromeClient)
        webView.setWebViewClient(WebViewClient())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        }

        //handles autoplay of audios and videos
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.mediaPlaybackRequiresUserGesture = false
        }
        return webView
    }

    /**
     * Background images are skipped in list items, for blank values and for a null root. Gallery
     * (50031) and URL (50032) types are resolved through the helper first; any other type uses the
     * stored value as is. The image is loaded as a bitmap into a target built for this image and
     * layout.
     */
    private fun setBackgroundImageToElementView(backgroundImage: BackgroundImage, rootView: ZMLElementLayout?) {
        // Background image is not applied to list view elements
        if (properties.isListItemView || backgroundImage.bgImageValue.isBlank() || rootView == null) {
            return
        }
        val requestManager = zmlHelper?.getGlideRequestManager()
            ?: ZMLUtil.getGlideInstance(context)

        val imageUrl = backgroundImage.bgImageValue
        val finalUrl = when (backgroundImage.bgType) {
            // Gallery image
            50031 -> {
                zmlHelper?.getGalleryImageDownloadURL(imageUrl)
                    ?: imageUrl
            }
            // Image from URL
            50032 -> {
                zmlHelper?.transformImageUrl(imageUrl)
                    ?: ZMLUtil.getUrlWithEncodedQuery(imageUrl)
            }
            else -> imageUrl
        }

        if (finalUrl is GlideUrl ||
            finalUrl is String && finalUrl.isNotBlank()
        ) {
            val target = BackgroundImageCustomTarget.getInstance(context, backgroundImage, rootView)
            requestManager.asBitmap()
                    .load(finalUrl)
                    .into(target)
        }
    }

    /**
     * Public refresh entry point. Each related element is searched for separately, starting from
     * the same view, and each search stops at the first matching branch.
     */
    fun doActionsForRelatedElementsRefresh(
        zmlPage: ZMLPage?,
        view: View,
        relatedElements: List<RelatedElement>,
        refreshImpactedElements: Boolean,
        summaryData: Any?,
        isLazyLoadingEnabled: Boolean = false
    ) {
        for (relatedElement in relatedElements) {
            // Verifying and refreshing the related children of the given element
            doActionsForRelatedElementRefresh(zmlPage, relatedElement, view, refreshImpactedElements, summaryData, isLazyLoadingEnabled)
        }
    }

    // Method to perform actions for the corresponding view.
    private fun doActionsForRelatedElementRefresh(
        zmlPage: ZMLPage?,
        relatedElement: RelatedElement,
        view: View,
        refreshImpactedElements: Boolean,
        summaryData: Any?,
        isLazyLoadingEnabled: Boolean
    ): Boolean {
        // Storing the pageElement instance in tag of View object while creating layout in layoutbuilder
        val pageElement = view.getTag(R.id.elementInstance)

        // If the given pageElement a panel element need to verify
        // the childElements of the related element are available
        // for updating the child related element's view
        var isRelatedElementToBeRefreshed = false
        if (pageElement is PagePanel) {
            if (ZMLParser.isRelatedElement(relatedElement, pageElement)) {
                isRelatedElementToBeRefreshed = true
            } else {
                // The given element is added as related child in the panel's element list
                if (pageElement.hasRelatedChildElement(relatedElement)) {
                    isRelatedElementToBeRefreshed = true
                } else {
                    val nestedRelatedElement = ZMLParser.findRelatedElement(pageElement, relatedElement)
                    // Check whether the pageElement array contains the related element to be refreshed
                    if (nestedRelatedElement != null) {
                        pageElement.addRelatedChildElements(relatedElement)
                        isRelatedElementToBeRefreshed = true
                    }
                }
            }
        } else {
            isRelatedElementToBeRefreshed = ZMLParser.isRelatedElement(relatedElement, pageElement as? PageElement)
        }
        // If the given related element can be refreshed
        if (isRelatedElementToBeRefreshed) {
            // Check the given pageElement is an embed element that supports the refresh operation
            if (pageElement is PageEmbed) {
                if (refreshImpactedElements) {
                    zmlHelper?.refreshEmbedView(pageElement.elementId, summaryData)
                }
            } else if (ZMLParser.isRelatedElement(relatedElement, pageElement as? PageElement) && !refreshImpactedElements &&
                !isLazyLoadingEnabled
            ) {
                // Rebuilding uses the parent's current child with the same id, so a model replaced
                // after the first build is the one drawn. The old view is swapped in place only
                // when its elementParent tag holds an IZMLViewGroup.
                val elementInstance = pageElement as PageElement
                val parent = elementInstance.parentElement
                if (parent != null) {
                    val updatedElementInstance = parent.getChildElement(elementInstance.elementId)
                    if (updatedElementInstance != null) {
                        val parentView = view.getTag(R.id.elementParent)
                        if (parentView is IZMLViewGroup) {
                            val updatedView = getElementView(zmlPage, updatedElementInstance)
                            if (updatedView != null) {
                                if (parent.elementType == 2 &&
                                    isCardView(zmlPage)
                                ) {
                                    applyColumnCardConfigurations(updatedView)
                                }
                                parentView.updateChild(updatedView, view as IView)
                            }
                        }
                    }
                }
            } else {
                // The loader is shown while refreshImpactedElements is set and hidden otherwise.
                // Panels then pass the same refresh to their children, stopping at the first child
                // that handles it.
                val contentLoader = view.findViewById<View>(R.id.contentLoader)
                if (contentLoader != null) {
                    contentLoader.visibility = if (refreshImpactedElements) View.VISIBLE else View.GONE
                }
                // Refreshing the related child views of the panel
                if (pageElement is PagePanel && !refreshImpactedElements && !isLazyLoadingEnabled && view is ViewGroup) {
                    for (childIndex in 0..<view.childCount) {
                        val child = view.getChildAt(childIndex)
                        if (doActionsForRelatedElementRefresh(zmlPage, relatedElement, child, refreshImpactedElements, summaryData, isLazyLoadingEnabled)) {
                            break
                        }
                    }
                }
            }
        } else if ((view is ViewGroup) && (pageElement == null || pageElement is PageElementContainer)) {
            // Verifying the nested child views of the given elements which can be used to perform refresh action
            for (childIndex in 0..<view.childCount) {
                val child = view.getChildAt(childIndex)
                isRelatedElementToBeRefreshed =
                    doActionsForRelatedElementRefresh(zmlPage, relatedElement, child, refreshImpactedElements, summaryData, isLazyLoadingEnabled)
                if (isRelatedElementToBeRefreshed) {
                    return true
                }
            }
        }

        return isRelatedElementToBeRefreshed
    }

    /**
     * A new id on each read: generated by the platform on API 17 and newer, otherwise the current
     * nanoTime truncated to an Int.
     */
    private val viewID: Int
        get() =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                View.generateViewId()
            } else {
                System.nanoTime().toInt()
            }

    /**
     * List items read text sizes as sp so they follow the device font scale; other views read them
     * as dp.
     */
    private fun getTextSizePx(textSize: Int): Float =
        if (properties.isListItemView) {
            spToPx(textSize.toFloat())
        } else {
            dpToPx(textSize)
        }

    private fun dpToPx(textSizeDp: Float) = ZMLUtil.dpToPx(textSizeDp) * scale

    private fun dpToPx(textSizeDp: Int) = ZMLUtil.dpToPx(textSizeDp) * scale

    private fun spToPx(textSizeSp: Float) = ZMLUtil.spToPx(textSizeSp) * scale

    /**
     * A string that cannot be parsed becomes 0 pixels.
     */
    private fun dpToPx(dpString: String) = ZMLUtil.stringToPX(dpString, 0) * scale

    /**
     * A null page, or any display type other than exactly "card", counts as a plain page.
     */
    internal fun isCardView(zmlPage: ZMLPage?) = "card" == zmlPage?.displayType

    private fun resolveColor(color: Int): Int =
        if (properties.isDarkTheme) {
            ZMLUtil.getDarkModeColor(color)
        } else {
            color
        }

    private fun getTextTypeface(textStyle: TextStyle) =
        getTextTypeface(context, textStyle.fontInfo)

    /**
     * The helper's typeface wins; TypefaceManager is used when there is no helper or it returns
     * null.
     */
    override fun getTextTypeface(context: Context, fontInfo: FontInfo) =
        zmlHelper?.getTypeface(context, fontInfo) ?: TypefaceManager.getTypeface(context, fontInfo)

    /**
     * Translates model horizontal alignment codes into layout gravity codes: 111 stays 111, 112
     * becomes 110 and 113 becomes 112. Any other value gets the caller's default.
     */
    private fun getHGravity(hGravity: Int, defaultGravity: Int) =
        when (hGravity) {
            111 -> 111
            112 -> 110
            113 -> 112
            else -> defaultGravity
        }

    /**
     * Same idea for vertical alignment: 101, 102 and 103 become 121, 120 and 122. Any other value
     * gets the caller's default.
     */
    private fun getVGravity(vGravity: Int, defaultGravity: Int) =
        when (vGravity) {
            101 -> 121
            102 -> 120
            103 -> 122
            else -> defaultGravity
        }

    /**
     * Custom xAxis valueFormatter
     */
    private class XAxisValueFormatter(private var labelList: ArrayList<String>?) : IAxisValueFormatter {

        /**
         * The axis value is truncated to an index, so 2.7 shows label 2 and a centred 0.5 shows
         * label 0. Negative values and values past the end show nothing.
         */
        override fun getFormattedValue(value: Float, axis: AxisBase): String =
            if (labelList != null && value >= 0 && value < labelList!!.size) {
                labelList!![value.toInt()]
            } else {
                ""
            }
    }

    companion object {
        /**
         * Colour of the thin divider lines on plain pages; card pages use empty spacers instead.
         */
        private val PLAINVIEW_BORDER_COLOR = Color.parseColor("#e0e0e0")
    }
}
