/*
 * Reveals an encrypted field value inside a TextView when its masked text is tapped. A click first
 * checks the network, then lays a spinning loader image over the span's range and fetches the
 * decrypted value on the IO dispatcher. `onPostExecute` runs back on the main thread: it removes
 * the loader and either reports the error in a Snackbar or swaps the formatted plain value into
 * the text. After a delay, a posted runnable puts the masked display value back. The `isLoading`,
 * `loaderSpan`, `emptySpan` and `mRunnable` fields carry state between the click, the result and
 * the restore.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.google.android.material.snackbar.Snackbar
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.report.base.actions.ReportActionHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EncryptedFieldValueSpan(private val context: Context, internal val zcReport: ZCReport?,
    internal val zcField: ZCField?, internal val zcRecord: ZCRecord?, private val textView: TextView,
    private val actionHandler: ReportActionHandler) : ClickableSpan(), ZCBaseActivity.ActivityLifecycleListener,
    Drawable.Callback {

    /**
     * True between a click and `onPostExecute`. While it is set, further clicks are ignored and
     * the text is painted transparent.
     */
    private var isLoading: Boolean = false
    private var mRunnable: Runnable? = null
    private var loaderSpan: ImageSpan? = null
    private var isSummaryView: Boolean = true
    private var emptySpan: EmptySpan? = null
    private var isTextUnderlineEnabled: Boolean = false

    private var textColor: Int = Color.BLACK
    /**
     * The revealed value stays visible for 10 * 1000 ms, which is 10 seconds, before the restore
     * runnable fires.
     */
    private var delayToToggleValue: Long = 10 * 1000

    private val mainThreadCoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Written on the IO thread during a fetch and cleared by the restore runnable.
     */
    internal var decryptedValue: String? = null
    private var loaderColor: Int = Color.BLACK

    init {
        // The theme color is used for both the loader and the text. The offline view overrides the
        // text color to black.
        this.loaderColor = ZCBaseUtil.getThemeColor(context)
        this.textColor = loaderColor
        if (zcReport != null) {
            if (zcReport.isShowingOfflineView)
                this.textColor = Color.BLACK
        }
        // Registering with the activity lets `onDestroy` cancel a pending restore.
        if (context is ZCBaseActivity) {
            context.addActivityLifecycleListener(this)
        }
        // When the TextView stores its text as spannable, this factory returns the same Spannable
        // instead of a copy. Later span lookups through `getSpanStart(this)` on `textView.text`
        // then act on the text actually shown.
        textView.setSpannableFactory(object : Spannable.Factory() {
            override fun newSpannable(source: CharSequence): Spannable {
                if (source is Spannable)
                    return source
                return super.newSpannable(source)
            }
        })
    }

    constructor(context: Context, zcReport: ZCReport?, zcField: ZCField?, zcRecord: ZCRecord?,
        textView: TextView, isSummaryView: Boolean, actionHandler: ReportActionHandler) : this(context,
        zcReport, zcField, zcRecord, textView, actionHandler) {
        this.isSummaryView = isSummaryView
    }

    override fun onClick(widget: View) {
        if (!isLoading) {
            // When offline, a no-network Snackbar is shown and no fetch or loader is started.
            if (ZCBaseUtil.isNetworkAvailable(context).not()) {
                showError(null, true)
                return
            }
            isLoading = true
            mainThreadCoroutineScope.launch {
                var error: ZCException? = null
                withContext(Dispatchers.IO) {
                    try {
                        if (zcReport != null && zcRecord != null && zcField != null) {
                            decryptedValue = ZOHOCreatorReportUtil.getDecryptedFieldValue(zcReport,
                                zcRecord.recordId, zcField.fieldName)
                        }
                    } catch (ex: ZCException) {
                        error = ex
                    }
                }
                onPostExecute(error)
            }
            // `Dispatchers.Main` dispatches the coroutine body later, so the loader is in place
            // before `onPostExecute` can remove it.
            showLoaderSpan()
        }
    }

    override fun updateDrawState(textPaint: TextPaint) {
        if (isLoading.not())
            textPaint.color = textColor
        else
            textPaint.color = Color.TRANSPARENT
        textPaint.isUnderlineText = isTextUnderlineEnabled
    }

    fun onPostExecute(error: ZCException?) {
        isLoading = false
        hideLoaderSpan()
        if (error != null) {
            showError(error, false)
            // Reassigning the text redraws it, so the span is repainted with `textColor` now that
            // `isLoading` is false.
            textView.text = textView.text
            return
        }
        // The value stays null if any of report, record or field is null. In that case the masked
        // text simply stays as it is.
        decryptedValue ?: return
        var valueSpannable = getFormattedFieldValue(decryptedValue!!)
        var needToSetValue = false

        val textViewText = textView.text
        if (textViewText is Spannable) {
            val valueStartIndex = textViewText.getSpanStart(this)
            val valueEndIndex = textViewText.getSpanEnd(this)
            // Splices only when the span does not cover the whole text. For "Name: ****" (length
            // 10) with the span at 6..10, start > 0 so the value is spliced in. A span at 0..10
            // fails both tests, and the formatted value replaces the whole text.
            if (valueStartIndex > 0 || valueEndIndex < (textViewText.length - 1)) {
                if (emptySpan == null)
                    emptySpan = EmptySpan()

                val finalTextViewText = (textViewText as? SpannableStringBuilder)
                        ?: SpannableStringBuilder(textViewText)

                // `EmptySpan` draws nothing. It only marks where the revealed value sits so the
                // restore runnable can find and replace it.
                valueSpannable.setSpan(emptySpan!!, 0, valueSpannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                finalTextViewText.replace(valueStartIndex, valueEndIndex, valueSpannable)
                // Dropping this span keeps the revealed value from being clicked again while it is
                // shown.
                finalTextViewText.removeSpan(this)
                valueSpannable = finalTextViewText
                needToSetValue = true
            }
        }
        textView.text = valueSpannable

        val finalNeedToSetValue = needToSetValue
        // Puts the masked display value back once the delay has passed
        mRunnable = Runnable {
            // In the whole-text case, the original text object captured before the reveal, which
            // still carries this span, is put back as it was.
            var spannable: CharSequence = textViewText
            if (finalNeedToSetValue && emptySpan != null) {
                if (textView.text is Spanned) {
                    val textViewText = textView.text
                    val finalSpannable = (textViewText as? SpannableStringBuilder)
                            ?: SpannableStringBuilder(textViewText)
                    spannable = finalSpannable
                    // In the splice case, the `EmptySpan` range is replaced with the masked
                    // display value carrying this span again, so it can be tapped once more.
                    val zcRecordValue = zcField!!.recordValue!!
                    val spannableString = SpannableString(zcRecordValue.displayValue)
                    spannableString.setSpan(this, 0,
                        spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    finalSpannable.replace(finalSpannable.getSpanStart(emptySpan),
                        finalSpannable.getSpanEnd(emptySpan), spannableString)
                    finalSpannable.removeSpan(emptySpan)
                }
            }
            textView.text = spannable
            decryptedValue = null
            mRunnable = null
        }
        // Stored in `mRunnable` so `onDestroy` can remove it.
        textView.postDelayed(mRunnable!!, delayToToggleValue)
    }

    private fun showError(error: ZCException?, isNetworkFailure: Boolean) {
        var errorStr = context.resources.getString(R.string.commonerror_erroroccured)
        if (error != null) {
            // An exception whose type is 1 is reported with the no-network message. Every other
            // case uses the generic error text.
            if (error.type == 1) {
                errorStr = context.resources.getString(R.string.commonerror_nonetwork)
            }
        } else if (isNetworkFailure) {
            errorStr = context.resources.getString(R.string.commonerror_nonetwork)
        }
        // The message appears only when the context is an AppCompatActivity with a content view.
        // Otherwise nothing is shown.
        if (context is AppCompatActivity) {
            val rootView: View? = context.findViewById(android.R.id.content)
            if (rootView != null) {
                Snackbar.make(rootView, errorStr, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    private fun getFormattedFieldValue(value: String): SpannableStringBuilder {
        // The record value is swapped for the decrypted text so `setTextProperty` formats it like
        // a normal value. The original is then written back so the model keeps its masked value.
        val originalValue = zcField!!.recordValue!!.value
        zcField!!.recordValue!!.value = value
        val valueSpannable = ZCViewUtil.setTextProperty(zcReport!!,
            zcRecord!!, zcField!!.recordValue, null, context,
            textView, isSummaryView, true, actionHandler)
        zcField!!.recordValue!!.value = originalValue
        return valueSpannable
    }

    private fun showLoaderSpan() {
        if (loaderSpan == null) {
            loaderSpan = ImageSpan(getProgressDrawable())
        }
        val valueStr = textView.text
        if (valueStr is Spannable) {
            // Registering this as the drawable callback routes the animation's redraws and frame
            // scheduling through the TextView.
            loaderSpan!!.drawable.callback = this
            (loaderSpan!!.drawable as CircularProgressDrawable).start()
            // The loader covers the same range as this span. If the text is not Spannable, no
            // loader is shown.
            valueStr.setSpan(loaderSpan, valueStr.getSpanStart(this),
                valueStr.getSpanEnd(this), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun hideLoaderSpan() {
        if (loaderSpan == null)
            return
        val valueStr = textView.text
        if (valueStr is Spannable) {
            (loaderSpan!!.drawable as CircularProgressDrawable).stop()
            valueStr.removeSpan(loaderSpan)
            // `invalidateSelf` reaches `invalidateDrawable` below, which redraws the text now that
            // the loader is gone.
            loaderSpan!!.drawable.invalidateSelf()
        }
    }

    private fun getProgressDrawable(): CircularProgressDrawable {
        val progressDrawable = CircularProgressDrawable(context)
        progressDrawable.setArrowEnabled(false)
        progressDrawable.setColorSchemeColors(loaderColor)
        progressDrawable.strokeWidth = ZCBaseUtil.dp2px(1.3F, context).toFloat()
        progressDrawable.centerRadius = ZCBaseUtil.dp2px(5.5F, context).toFloat()
        val textPaint = textView.paint
        // The loader is as wide as the masked display value, so swapping it in does not shift the
        // surrounding text.
        val valueSize = textPaint.measureText(zcField!!.recordValue!!.displayValue).toInt()
        val textViewHeight = textView.measuredHeight
        // With a 5.5 dp radius and a 1.3 dp stroke, the loader needs about (5.5 + 1.3) * 2 = 13.6
        // dp worth of pixels.
        val loaderRequiredSpace = ((progressDrawable.centerRadius + progressDrawable.strokeWidth)
                * 2).toInt()
        var availableHeight = textViewHeight - textView.paddingTop - textView.paddingBottom
        // If the padded view height cannot exceed the loader size, the loader size is used.
        // Otherwise the loader fills the available height.
        if (availableHeight <= loaderRequiredSpace)
            availableHeight = 0
        progressDrawable.setBounds(0, 0, valueSize, Math.max(loaderRequiredSpace,
            availableHeight))
        return progressDrawable
    }

    override fun invalidateDrawable(drawable: Drawable) {
        // Reassigning the text makes the TextView redraw for each animation frame of the loader.
        textView.text = textView.text
    }

    override fun scheduleDrawable(drawable: Drawable, runnable: Runnable, time: Long) {
        // Frames are scheduled on the TextView, so the spinner animates on the view's thread.
        textView.scheduleDrawable(drawable, runnable, time)
    }

    override fun unscheduleDrawable(drawable: Drawable, runnable: Runnable) {
        textView.unscheduleDrawable(drawable, runnable)
    }

    override fun onDestroy() {
        // Cancels a pending restore so it cannot run against the text view after the activity is
        // destroyed.
        if (mRunnable != null) {
            this.textView.removeCallbacks(mRunnable!!)
        }
    }

    /**
     * A marker span with no styling, used only to track the revealed value's range.
     */
    private class EmptySpan : CharacterStyle() {
        override fun updateDrawState(tp: TextPaint) {
        }
    }

}
