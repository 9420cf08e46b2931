package com.zoho.creator.ui.form

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.form.base.FormUtilBase
import java.io.File
import java.util.Locale

@SuppressLint("ViewConstructor")
class ZCFieldlLayoutAndroid(private val fragment: FormFragment, private val zcField: ZCField) : LinearLayout(fragment.activity) {

    var mActivity: AppCompatActivity? = null
    /**
     * Stays 0 unless it is assigned elsewhere; while it is 0, the date and time icon paddings
     * computed from it are 0 px.
     */
    private var scale: Float = 0.toFloat()

    private val nameFieldRightDrawable: FontIconDrawable
        get() {
            // A new drawable is built on every read; mActivity must be set before any of these
            // getters runs or the !! throws.
            val fontIconDrawable = FontIconDrawable(mActivity!!, mActivity!!.resources.getString(R.string.icon_dropdown), 5, mActivity!!.resources.getColor(R.color.form_dropdown_arrow_color))
            fontIconDrawable.setPadding(0, ZCBaseUtil.dp2px(4, mActivity), ZCBaseUtil.dp2px(8, mActivity), 0)
            return fontIconDrawable
        }

    private val addressFieldRightDrawable: FontIconDrawable
        get() {
            val fontIconDrawable = FontIconDrawable(mActivity!!, mActivity!!.resources.getString(R.string.icon_dropdown), 5, mActivity!!.resources.getColor(R.color.form_dropdown_arrow_color))
            fontIconDrawable.setPadding(0, ZCBaseUtil.dp2px(4, mActivity), ZCBaseUtil.dp2px(8, mActivity), 0)
            return fontIconDrawable
        }

    private val dateFieldLeftDrawable: FontIconDrawable
        get() {
            val dateLeftDrawable = FontIconDrawable(mActivity!!, mActivity!!.getString(R.string.icon_date), 14, mActivity!!.resources.getColor(R.color.form_date_field_icon_color))
            dateLeftDrawable.setPadding(0, 0, (12 * scale).toInt(), 0)
            return dateLeftDrawable
        }

    private val dateTimeFieldLeftDrawable: FontIconDrawable
        get() {
            val datetimeLeftDrawable = FontIconDrawable(mActivity!!, mActivity!!.getString(R.string.icon_datetime), 16, mActivity!!.resources.getColor(R.color.form_date_field_icon_color))
            datetimeLeftDrawable.setPadding(0, 0, (10 * scale).toInt(), 0)
            return datetimeLeftDrawable
        }

    private val timeFieldLeftDrawable: FontIconDrawable
        get() {
            val timeLeftDrawable = FontIconDrawable(mActivity!!, mActivity!!.getString(R.string.icon_time), 16, mActivity!!.resources.getColor(R.color.form_date_field_icon_color))
            timeLeftDrawable.setPadding(0, 0, (10 * scale).toInt(), 0)
            return timeLeftDrawable
        }

    private val phoneNoRightDrawable: FontIconDrawable
        get() {
            val fontIconDrawable = FontIconDrawable(mActivity!!, mActivity!!.getString(R.string.icon_dropdown), 5, mActivity!!.resources.getColor(R.color.form_dropdown_arrow_color))
            fontIconDrawable.setPadding(0, ZCBaseUtil.dp2px(0, mActivity), ZCBaseUtil.dp2px(8, mActivity), 0)
            return fontIconDrawable
        }

    private var recValue: ZCRecordValue? = null

    private var isBitmapLoaderRunning = false

    private fun setBitmapVideoFieldNew(bitmap: Bitmap?, videoFrameLayoutBeforeSelect: RelativeLayout, videoFrameLayoutAfterSelect: RelativeLayout, videoPreviewImageView: ImageView) {
        // Requires recValue to be non-null. The preview bitmap may be null, which clears the image
        // view.
        recValue!!.isFileSelected = true
        videoFrameLayoutBeforeSelect.visibility = View.VISIBLE
        videoFrameLayoutAfterSelect.visibility = View.GONE
        videoPreviewImageView.setImageBitmap(bitmap)
    }

    private fun showVideoFieldOptions(previewLayoutAfterSelect: View, fieldValueBeforeSelectLayout: View, videoFile: File) {
        val alertDialog = AlertDialog.Builder(mActivity!!)
        val inflater = mActivity!!.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.alert_dialog_listview, null)
        alertDialog.setView(layout)
        val listView = layout.findViewById<View>(R.id.alertDialogListview) as ListView
        val list = ArrayList<ValueAndIconPair>()
        var value: String? = null
        var styleCodeForIcon: String? = null
        value = resources.getString(R.string.form_label_playvideo)
        styleCodeForIcon = resources.getString(R.string.icon_Play)
        var valueIconPair: ValueAndIconPair? = ValueAndIconPair(value, styleCodeForIcon)
        list.add(valueIconPair!!)
        value = resources.getString(R.string.form_label_removevideo)
        styleCodeForIcon = resources.getString(R.string.icon_Remove)
        valueIconPair = ValueAndIconPair(value, styleCodeForIcon)
        list.add(valueIconPair)
        val defaultAdapter = AlertDialogListviewAdapter(mActivity!!, list)
        listView.adapter = defaultAdapter
        alertDialog.setNegativeButton(resources.getString(R.string.ui_label_cancel), null)
        alertDialog.create()
        val changeFileNameDialog = alertDialog.show()
        if (ZOHOCreator.getCurrentApplication() != null) {
            changeFileNameDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ZCBaseUtil.getThemeColor(mActivity))
        }
        ZCBaseUtil.customizeTextInAlertDialog(changeFileNameDialog, context as Activity)

        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, which, id ->
            if (parent.adapter != null && parent.adapter is AlertDialogListviewAdapter) {
                val valueIconPairObj = (parent.adapter as AlertDialogListviewAdapter).getItem(which)
                val stringFromList = (valueIconPairObj!! as ValueAndIconPair).value
                // The chosen row is identified by comparing its label text with the string
                // resource, so the labels added to the list and these checks must use the same
                // resources.
                if (stringFromList == mActivity!!.resources.getString(R.string.form_label_playvideo)) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val filePath = videoFile.path
                    if (FormUtilBase.isInternalStorage(filePath)) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Files in internal storage are always shared through the FileProvider
                        // with a read grant, because another app cannot open them by path.
                        intent.setDataAndType(FileProvider.getUriForFile(mActivity!!, mActivity!!.packageName + ".provider", videoFile), "video/*")
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.setDataAndType(FileProvider.getUriForFile(mActivity!!, mActivity!!.packageName + ".provider", videoFile), "video/*")
                        } else {
                            videoFile.setReadable(true)
                            intent.setDataAndType(Uri.fromFile(videoFile), "video/*")
                        }
                    }
                    // startActivity with no matching handler would throw
                    // ActivityNotFoundException, so the handler list is checked first and an alert
                    // shown when it is empty.
                    val list = mActivity!!.packageManager.queryIntentActivities(intent, 0)
                    if (list.size > 0)
                        fragment.startActivity(intent)
                    else
                        ZCBaseUtil.showAlertDialog(mActivity, resources.getString(R.string.form_message_noactionstoperform), "")
                } else if (stringFromList == mActivity!!.resources.getString(R.string.form_label_removevideo)) {
                    fragment.exitFormWithAlert = true
                    val displayName = zcField.displayName
                    val fieldName = mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, displayName!!.lowercase(Locale.getDefault()))
                    val dialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity!!, "", fieldName, mActivity!!.getString(R.string.ui_label_remove))
                    // The positive button gets its own click listener, so the clearing below runs
                    // only when the user confirms the removal.
                    ZCBaseUtil.getAlertDialogButton(dialog, AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        previewLayoutAfterSelect.visibility = View.GONE
                        fieldValueBeforeSelectLayout.visibility = View.VISIBLE
                        ZCFormUtil.deleteFileFromPath(recValue!!.filePath)
                        recValue!!.setFileName(null)
                        // isFileSelected stays true after removal while the path, name and value
                        // are emptied.
                        recValue!!.isFileSelected = true
                        recValue!!.filePath = ""
                        recValue!!.orgFilePath = ""
                        recValue!!.setFileValue(null)
                        recValue!!.fileValueId = ""
                        recValue!!.value = ""
                        fragment.checkAndCallOnUserInput(this.recValue!!.field)
                        // Any queued compression for this field is stopped so a finished
                        // compression cannot bring back the removed video. Matching is by field
                        // link name against the record's field name.
                        val queueSize = FormFragment.videoQueue.size
                        for (i in 0 until queueSize) {
                            val field = FormFragment.videoQueue[i]
                            val fieldName_ = field.fieldLinkName
                            if (fieldName_ == this.recValue!!.field.fieldName) {
                                field.stopCompression()
                            }
                        }
                        dialog.dismiss()
                    }
                }
            }
            // The options dialog closes after any row tap, including the remove row, whose
            // confirmation dialog was already shown on top of it.
            changeFileNameDialog.dismiss()
        }
    }


    private fun isClickToOptionsUrl(url: String?): Boolean {
        // Null or empty input is never a click-to-option URL.
        if (url == null || url.isEmpty())
            return false
        // Leading and trailing characters at or below a space are trimmed before the prefix check;
        // matching is case-sensitive, so "TEL:" is not treated as a click-to-option URL.
        val protocol = url.trim { it <= ' ' }
        return protocol.startsWith("tel:") || protocol.startsWith("mailto:") || protocol.startsWith("geo:") || protocol.startsWith("maps:")
    }

    fun setBitmapLoaderRunning(isBitmapLoaderRunning: Boolean) {
        this.isBitmapLoaderRunning = isBitmapLoaderRunning
    }

    private val dropDownDrawable: FontIconDrawable
        get() {
            val dropDownImage = FontIconDrawable(mActivity!!, mActivity!!.resources.getString(R.string.icon_dropdown), 5, mActivity!!.resources.getColor(R.color.form_dropdown_arrow_color))
            dropDownImage.setPadding(0, 0, ZCBaseUtil.dp2px(8, mActivity), 0)
            return dropDownImage
        }

    /**
     * Recomputed on every read, since it is a getter with no backing field; each access can query
     * the telephony service again.
     */
    val defaultCountryToDisplay: Country?
        get() {
            var country: Country? = null
            if (zcField.defaultCountry != null && !zcField.defaultCountry!!.isEmpty()) {
                if (zcField.allowedCountries.size > 0) {
                    var isFound = false
                    for (c in zcField.allowedCountries) {
                        // Region codes are compared ignoring case, so a default of "in" matches an
                        // allowed "IN". The loop does not break, so a duplicate match just
                        // resolves the same code again.
                        if (zcField.defaultCountry!!.equals(c, true)) {
                            isFound = true
                            country = ZCFormUtil.getCountryFromRegionCode(zcField.defaultCountry!!)
                        }
                    }
                    // When a default country is set but is not in the allowed list, the first
                    // allowed country wins over the default.
                    if (!isFound) {
                        country = ZCFormUtil.getCountryFromRegionCode(zcField.allowedCountries[0])
                    }
                } else
                    country = ZCFormUtil.getCountryFromRegionCode(zcField.defaultCountry!!)
            } else {
                if (zcField.allowedCountries.size > 0)
                    country = ZCFormUtil.getCountryFromRegionCode(zcField.allowedCountries[0])
                else {
                    // With no default and no allowed list, the country comes from the mobile
                    // network, then the configuration locale, then the device locale, each tried
                    // only when the previous one is null or empty.
                    var userCountry = (mActivity!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso
                    if (userCountry == null || userCountry.isEmpty()) {
                        userCountry = context.resources.configuration.locale.country
                        if (userCountry == null || userCountry.isEmpty()) {
                            userCountry = ZOHOCreator.getDeviceLocale().country
                        }
                    }

                    country = ZCFormUtil.getCountryFromRegionCode(userCountry)
                    // An unresolvable region code falls back to the first entry of
                    // ZCCountries.COUNTRIES, so this branch never returns null unless that lookup
                    // also fails.
                    if (country == null) {
                        country = ZCFormUtil.getCountryFromRegionCode(ZCCountries.COUNTRIES[0].code)
                    }
                }
            }// default country given by user we  will prioritize this country over all

            return country
        }

    fun setExitAlertInZCFieldLayoutAndroid(value : Boolean){
        fragment.exitFormWithAlert = value
    }


    override fun onInterceptTouchEvent(motionEvent: MotionEvent): Boolean {
        // Only ACTION_DOWN is intercepted; once it is consumed, the following MOVE and UP events
        // of that gesture never reach the children either.
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            if (zcField.isDisabled) {
                // Disabled fields swallow touches, except sections and subforms that have entries.
                if (zcField.type != ZCFieldType.SECTION) {
                    // The subform check keeps enabled interaction only when a disabled subform has
                    // at least one entry; a subform with zero entries, or any other non-section
                    // type, has the touch consumed here so children never see ACTION_DOWN.
                    if (zcField.type != ZCFieldType.SUB_FORM || zcField.type == ZCFieldType.SUB_FORM && zcField.subFormEntriesSize == 0) {
                        return true
                    }
                }
            }
        }

        return super.onInterceptTouchEvent(motionEvent)
    }

    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x1 - x2
        // dy is widened to Double, so dx * dx + dy * dy is computed in double precision before
        // sqrt. For example, a 30 px by 40 px offset gives 50 px, which is 25 dp at density 2.0.
        val dy = (y1 - y2).toDouble()
        val distanceInPx = Math.sqrt(dx * dx + dy * dy).toFloat()
        return pxToDp(distanceInPx)
    }

    private fun pxToDp(px: Float): Float {
        val displayMetrics = resources.displayMetrics
        // px divided by density, for example 48 px at density 3.0 gives 16 dp.
        return px / displayMetrics.density
    }

    companion object
}
