/*
 * Tests ZMLPageBuilder. ZML markup is parsed with getZMLPage, turned into a view tree with
 * getPageView, laid out at a fixed width and inspected by searching the tree. The helper object
 * records every PageAction the builder executes into actions, so tests can check what a search
 * asked for. The page and text builders compose the markup. Other tests cover chart dialogs,
 * external data, related-element refresh, parse errors and printing a tall page onto A4 sheets.
 */
package com.zoho.creator.zml.android

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.zoho.creator.ui.report.ReportExportPrintTest
import com.zoho.creator.zml.android.interfaces.ZMLHelper
import com.zoho.creator.zml.android.model.FontInfo
import com.zoho.creator.zml.android.model.PageAction
import com.zoho.creator.zml.android.model.RelatedElement
import com.zoho.creator.zml.android.parser.ZMLParser
import com.zoho.creator.zml.android.ui.ChartMarker
import com.zoho.creator.zml.android.ui.gauge.CircleGaugeView
import com.zoho.creator.zml.android.util.ZMLException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ZMLPageBuilderTest {

    /**
     * Filled by the helper's executePageAction; JUnit's new instance per test starts it empty.
     */
    private val actions = mutableListOf<PageAction>()

    /**
     * Defaults to the application context; a test that shows a dialog passes an activity instead.
     */
    private fun builder(context: Context = RuntimeEnvironment.getApplication()) =
        ZMLPageBuilder(context, ZMLBuilderProperties()).apply {
            setZMLHelper(object : ZMLHelper {
                // No custom typefaces are supplied: every FontInfo gets null.
                override fun getTypeface(context: Context, fontInfo: FontInfo): Typeface? = null
                override fun executePageAction(action: PageAction) {
                    actions.add(action)
                }
            })
        }

    /**
     * All columns go into one row of one layout with deviceConfig actual, so page(a, b) gives two
     * columns side by side.
     */
    private fun page(vararg columns: String) =
        "<zml bgColor='#ffffff'><layout deviceConfig='actual'><row>" +
            columns.joinToString("") { "<column>$it</column>" } + "</row></layout></zml>"

    /**
     * extra is spliced in as raw attributes, such as isExternalData.
     */
    private fun text(id: String, value: String, extra: String = "") =
        "<panel><pr><pc><text id='$id' value='$value' $extra/></pc></pr></panel>"

    /**
     * Two series, 2023 and 2024, over three months: each plotdata row is a month followed by one
     * value per series, and themeColors gives the series colours in order.
     */
    private val columnChart = "<chart id='c1' type='Column' xtitle='Month' ytitle='Amount' legendPos='right.top'><![CDATA[" +
        "{\"seriesName\":[\"2023\",\"2024\"],\"themeColors\":[\"#ff0000\",\"#0000ff\"]," +
        "\"plotdata\":[[\"Jan\",10,20],[\"Feb\",30,40],[\"Mar\",5,15]]}]]></chart>"

    /**
     * Searches depth first, root included, and returns the first view of type T that match
     * accepts, or null.
     */
    private inline fun <reified T : View> View.find(noinline match: (T) -> Boolean = { true }): T? =
        findIn(this, T::class.java, match)

    private fun <T : View> findIn(view: View, type: Class<T>, match: (T) -> Boolean): T? {
        // The view is checked before its children, so a matching ancestor wins over its
        // descendants.
        if (type.isInstance(view) && match(type.cast(view)!!)) return type.cast(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findIn(view.getChildAt(i), type, match)?.let { return it }
            }
        }
        return null
    }

    private fun layOut(view: View, width: Int = 1080) {
        // An exact width with unspecified height lets the page take its full content height, so
        // nothing is clipped.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    /**
     * Both events land on the same point, with the up 50 ms after the down, short enough to count
     * as a tap rather than a long press.
     */
    private fun tap(view: View, x: Float = 10f, y: Float = 10f) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun zmlPageIsLaidOutWithItsTextChartAndGauge() {
        val builder = builder()
        val page = builder.getZMLPage(
            page(
                text("t1", "Monthly sales") + columnChart,
                "<gauge id='g1' title='Target'><![CDATA[{\"gaugeType\":1,\"value\":\"42\",\"maxVal\":\"100\",\"targetVal\":\"80\"}]]></gauge>"
            )
        )
        val pageView = builder.getPageView(page)
        layOut(pageView)

        // The text element's value becomes the text of a TextView.
        assertNotNull(pageView.find<TextView> { it.text.toString() == "Monthly sales" })
        val gauge = pageView.find<CircleGaugeView>()!!
        // The gauge's value and maxVal arrive as strings in its JSON and are read as doubles.
        assertEquals(42.0, gauge.progressValue, 0.0)
        assertEquals(100.0, gauge.maxValue, 0.0)

        val chart = pageView.find<BarChart>()!!
        // The chart has a positive minimum height and is measured at least that tall even though
        // the page height is unspecified.
        assertTrue(chart.measuredHeight >= chart.minimumHeight && chart.minimumHeight > 0)
        val sets = chart.data.dataSets
        assertEquals(listOf("2023", "2024"), sets.map { it.label })
        // themeColors #ff0000 and #0000ff are Color.RED and Color.BLUE.
        assertEquals(listOf(Color.RED, Color.BLUE), sets.map { it.color })
        // Each series takes its own column of plotdata, so 2023 gets 10, 30 and 5.
        assertEquals(listOf(10f, 30f, 5f), sets[0].entries.map { it.y })
        assertEquals(listOf(20f, 40f, 15f), sets[1].entries.map { it.y })
        // The x formatter maps an index back to its label: 1 is the second row, Feb.
        assertEquals("Feb", chart.xAxis.valueFormatter.getFormattedValue(1f, chart.xAxis))
        assertEquals("Month", chart.xAxis.axisTitle)

        // The marker of a highlighted bar names its month, series and value.
        chart.highlightValue(2f, 1)
        // Drawing refreshes the marker for the highlighted entry, so the tooltip text is set only
        // after draw.
        chart.draw(Canvas(Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)))
        assertEquals("Feb\n2024 : 40", (chart.marker as ChartMarker).tooltipText)
    }

    /**
     * NATIVE graphics mode draws real pixels, which the test reads back to find the filled arc.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tappingTheFilledPartOfAGaugeShowsItsValueAboveTwentyOneMillion() {
        val builder = builder()
        val pageView = builder.getPageView(builder.getZMLPage(page(
            "<gauge id='g1'><![CDATA[{\"gaugeType\":1,\"value\":\"50000000\",\"maxVal\":\"100000000\",\"filledColor\":\"#ff0000\"}]]></gauge>")))
        layOut(pageView)
        // Idling a second runs what layout posted before the gauge is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val gauge = pageView.find<CircleGaugeView>()!!
        val drawn = Bitmap.createBitmap(gauge.width, gauge.height, Bitmap.Config.ARGB_8888).also { gauge.draw(Canvas(it)) }
        // A tap at the middle of the filled (red) arc shows the gauge's value in its tooltip.
        val filled = (0 until gauge.width * gauge.height).filter { drawn.getPixel(it % gauge.width, it / gauge.width) == Color.RED }
        // The tap point is the centroid of all red pixels, with pixel index i mapped to x = i %
        // width and y = i / width.
        tap(gauge, filled.map { it % gauge.width }.average().toFloat(), filled.map { it / gauge.width }.average().toFloat())
        val texts = mutableListOf<String>()
        // The second draw goes to a canvas subclass that records every string drawn, so the
        // tooltip is checked without reading pixels.
        gauge.draw(object : Canvas(drawn) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        })
        // The tooltip shows the full value, 50000000, as plain digits.
        assertTrue(texts.toString(), texts.contains("Range : 50000000"))
    }

    @Test
    fun rowsOfAColumnWithAHeightShareItInsideItsPaddingAndKeepTheirWidths() {
        val builder = builder()
        val pageView = builder.getPageView(builder.getZMLPage("<zml bgColor='#ffffff'><layout deviceConfig='actual'><row><column height='300' padding='10'>" +
            "<row><column>${text("a", "Alpha")}</column></row><row width='50%'><column>${text("b", "Beta")}</column></row></column></row></layout></zml>"))
        layOut(pageView)
        // Each text's parent stands for its row, so the rows' sizes can be compared.
        val (alpha, beta) = listOf("Alpha", "Beta").map { name -> pageView.find<TextView> { it.text.toString() == name }!!.parent as View }
        // The two rows stretch to share the column's height within its padding, and the half-width row keeps its half.
        assertEquals(alpha.height, beta.height)
        // The 50% row is half the full row's width, rounded down by integer division.
        assertEquals(alpha.width / 2, beta.width)
    }

    @Test
    fun stackedChartStacksEachBarsSeriesByCompareData() {
        val builder = builder()
        val page = builder.getZMLPage(
            page(
                "<chart type='Stacked Column'><![CDATA[{\"seriesName\":[\"North\",\"South\"],\"themeColors\":[\"#ff0000\",\"#00ff00\"]," +
                    "\"plotdata\":[[\"Q1\",5,7],[\"Q2\",3,4]],\"compareData\":[[\"Q1\",\"North\",\"South\"],[\"Q2\",\"South\"]]}]]></chart>"
            )
        )
        val chart = builder.getPageView(page).find<BarChart>()!!
        // A stacked chart has a single data set whose entries are the bars, each holding one value
        // per stacked series.
        val bars = chart.data.dataSets.single().entries
        // compareData lists North and South for Q1, so its bar stacks 5 and 7.
        assertArrayEquals(floatArrayOf(5f, 7f), bars[0].yVals, 0f)
        // Q2 has only South, so its one value is South's.
        assertArrayEquals(arrayOf("South"), bars[1].yLabels)
        // The legend still names both series from seriesName, even though Q2 has no North.
        assertEquals(listOf("North", "South"), chart.data.dataSets.single().legendData.map { it.label })
        // refreshContent is called directly with no highlight to set Q1's tooltip without drawing.
        chart.marker.refreshContent(bars[0], null)
        assertEquals("Q1\nNorth : 5\nSouth : 7", (chart.marker as ChartMarker).tooltipText)
    }

    @Test
    fun tappingAChartOpensItInADialogAndDismissingPutsItBack() {
        // An activity supplies the window the dialog needs; the page is set as its content so the
        // chart is attached.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val builder = builder(activity)
        val pageView = builder.getPageView(builder.getZMLPage(page(columnChart)))
        activity.setContentView(pageView)
        val chart = pageView.find<BarChart>()!!
        // The chart's first parent, kept to check that the chart is put back there.
        val container = chart.parent as ViewGroup

        // The tap moves the chart itself into the dialog's container and turns on highlighting per
        // tap there.
        tap(chart)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertSame(dialog.findViewById<View>(R.id.chart_dialog_container), chart.parent)
        assertTrue(chart.isHighlightPerTapEnabled)

        dialog.dismiss()
        // Idling runs any work the dismissal posted before the test checks that the chart has
        // returned with highlighting off.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(container, chart.parent)
        assertFalse(chart.isHighlightPerTapEnabled)
    }

    @Test
    fun notWellFormedZmlRaisesZmlException() {
        try {
            // A JSON message is not ZML, so parsing it throws ZMLException with code 501; fail()
            // catches the case where nothing is thrown.
            builder().getZMLPage("{\"message\":\"No access\"}")
            fail()
        } catch (e: ZMLException) {
            assertEquals(501, e.code)
        }
    }

    @Test
    fun externalDataFillsTheTextsThatAskForIt() {
        val builder = builder()
        // Only the text marked isExternalData is listed in externalDataElementIds.
        val page = builder.getZMLPage(page(text("ext1", "-", "isExternalData='true'") + text("t2", "fixed")))
        assertEquals(listOf("ext1"), page.externalDataElementIds)
        // External values are URL-encoded, so Total%3A+42 decodes to Total: 42; t2 is not
        // external, so its entry in the data goes unused and it keeps fixed.
        builder.parseAndSetExternalData(page.externalDataElements, "{\"ext1\":\"Total%3A+42\",\"t2\":\"ignored\"}")
        val pageView = builder.getPageView(page)
        assertNotNull(pageView.find<TextView> { it.text.toString() == "Total: 42" })
        assertNotNull(pageView.find<TextView> { it.text.toString() == "fixed" })
    }

    @Test
    fun relatedElementRefreshSwapsInTheUpdatedElement() {
        val builder = builder()
        val page = builder.getZMLPage(page(text("t1", "Old total")))
        val pageView = builder.getPageView(page)
        val related = mutableListOf(RelatedElement("t1", "text"))

        // The updated markup comes as JSON mapping an element id to its new ZML, and parsing
        // updates page for the ids in related.
        ZMLParser.parseUpdatedZMLForElements(page, "{\"t1\":\"<text id='t1' value='New total'/>\"}", related)
        // The post actions swap the new element into the page view already built, without building
        // a new one.
        builder.doPostActionsForRelatedElementRefresh(page, pageView, related, false)

        assertNull(pageView.find<TextView> { it.text.toString() == "Old total" })
        assertNotNull(pageView.find<TextView> { it.text.toString() == "New total" })
    }

    @Test
    fun searchRunsItsActionWithTheTypedQuery() {
        val builder = builder()
        val page = builder.getZMLPage(page("<search id='s1' placeholder='Find' linkName='orders'/>"))
        val pageView = builder.getPageView(page)
        val field = pageView.find<EditText>()!!
        assertEquals("Find", field.hint.toString())

        // A click with an empty field runs no action.
        pageView.find<View> { it.id == R.id.search_button }!!.performClick()
        assertTrue(actions.isEmpty())
        field.setText("shoes")
        pageView.find<View> { it.id == R.id.search_button }!!.performClick()

        // single fails unless exactly one action was recorded: the click made after typing.
        val action = actions.single()
        // 207 is the type the search's action carries; the typed text goes in under
        // ZCPageSearchText, and the element's linkName is passed along.
        assertEquals(207, action.actionType)
        assertEquals("shoes", action.paramsMap["ZCPageSearchText"])
        assertEquals("orders", action.paramsMap["linkName"])
    }

    @Test
    @Config(shadows = [ReportExportPrintTest.SystemPrintScreen::class])
    fun rowsWithMarginsPrintOnAsManySheetsAsTheyFill() {
        val builder = builder()
        // Eight rows with 100 above and below each make the page about 2000 tall at 1080 wide:
        // more than one A4 sheet holds (about 1.4 widths), less than two.
        val rows = (1..8).joinToString("") { "<row margin='100'><column>${text("t$it", "Line $it")}</column></row>" }
        val pageView = builder.getPageView(builder.getZMLPage("<zml bgColor='#ffffff'><layout deviceConfig='actual'>$rows</layout></zml>"))
        layOut(pageView)
        // printPage hands over a PrintDocumentAdapter, which the test then reads back from
        // ReportExportPrintTest.SystemPrintScreen.document.
        builder.printPage(RuntimeEnvironment.getApplication(), pageView, null, "", "Page")
        // A4 at 300 dpi with no margins is about 1.414 times as tall as it is wide. At 1080 wide,
        // one sheet holds about 1527 of the page's height, so a page near 2000 tall needs two
        // sheets.
        val a4 = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("print", "print", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        var laidOut: PrintDocumentInfo? = null
        // onLayout moves from empty old attributes to A4 and reports the page count through the
        // callback.
        ReportExportPrintTest.SystemPrintScreen.document!!.onLayout(PrintAttributes.Builder().build(), a4, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                laidOut = info
            }
        }, Bundle())
        // laidOut is set by the callback during onLayout, and !! fails if the callback never ran.
        assertEquals(2, laidOut!!.pageCount)
    }
}
