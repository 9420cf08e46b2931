/*
 * Shows a preview of a just-captured photo or a scanned code value for a form field, then returns
 * a result to the calling activity. onCreate reads the intent extras and looks up the field's
 * record value through ZCBaseUtil.getUserObject, keyed by the field id. It then shows either the
 * image container or the text container. When a positive preview duration is passed, a countdown
 * returns the scan result on its own; otherwise photo fields get a rotate button. The rotation
 * chosen with that button is written to the stored image file only when Done is tapped. Both
 * toolbar buttons finish with RESULT_OK, and the back/cancel path adds IS_RETAKE.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView

class PreviewActivity : ZCBaseActivity() {

    /**
     * Decoded from the record value's file path in onCreate, and replaced by the rotated bitmap
     * when Done applies a rotation.
     */
    private var originalBitMap: Bitmap?=null

    /**
     * Stays null unless enabledImageRotation ran, which happens only for a photo field with no
     * timer; the Done handler checks it before rewriting the image file.
     */
    private var rotationInfo: RotationInfo? = null
    private lateinit var preViewImageViewContainer: LinearLayout
    private lateinit var preViewTextViewContainer: RelativeLayout
    private lateinit var preViewImageView: ImageView
    private lateinit var fieldValue: ZCCustomTextView
    private lateinit var secondaryTitle: ZCCustomTextView
    private lateinit var titleTextView: ZCCustomTextView
    private lateinit var secondaryTitleLayout: LinearLayout
    private var secondaryTitleString: String = ""

    /**
     * Preview length in seconds from PREVIEW_DURATION; only a value above 0 turns the countdown
     * on.
     */
    private var preViewDuration: Int = 0
    private var isPreviewTimerEnabled = false
    private var scanResult: String? = null
    private var fieldId: String? = null
    private var zcField: ZCField? = null
    /**
     * Echoed back unchanged in every result intent under the key IS_ONLOAD_PERVIEW.
     */
    private var isOnloadPreview: Boolean = false
    /**
     * Picks the photo wording or the scanned-value wording for the countdown text.
     */
    private var isCaptureTitle = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Settings.System.getFloat(contentResolver, Settings.System.FONT_SCALE, 1f)
        // If the helper returns true, onCreate stops before setContentView, so none of the
        // lateinit views are assigned.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            return
        }
        val application = ZOHOCreator.currentApplication
        ZCBaseUtil.setTheme(application!!.themeColor, this)
        setContentView(R.layout.activity_preview)
        val toolBar: Toolbar = findViewById(R.id.toolBar)
        toolBar.title = ""
        setSupportActionBar(toolBar)
        ZCBaseUtil.setTitleBarFromTheme(this, toolBar, 2, "")
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayUseLogoEnabled(false)
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        titleTextView = findViewById(R.id.actionBarTitle)
        val intent = intent
        // Must run before the lookup by fieldId below and before the isPreviewTimerEnabled checks,
        // because both read fields this call fills.
        extractIntentData(intent)
        fieldValue = findViewById(R.id.fieldVaue)
        preViewImageViewContainer = findViewById(R.id.preViewImageViewContainer)
        preViewTextViewContainer = findViewById(R.id.preViewTextViewContainer)
        preViewImageView = findViewById(R.id.preViewImageView)
        secondaryTitle = findViewById(R.id.secondaryTitle)
        secondaryTitle.setIsFixedFontSize(true)
        secondaryTitleLayout = findViewById(R.id.secondaryTitleLayout)
        // The record value must already be stored under this field id; the !! on the next line
        // throws if nothing is found.
        val recordValue = ZCBaseUtil.getUserObject(fieldId) as ZCRecordValue?
        zcField = recordValue!!.field
        // Placeholder text; when the countdown runs, onTick replaces it with the live seconds.
        secondaryTitle.setText(
            getString(
                R.string.form_qrandbarcodescanner_label_scannedvaluewillbeset,
                10
            )
        )
        titleTextView.setText(zcField!!.displayName)
        if (ZCFieldType.isPhotoField(zcField!!.type)) {
            preViewImageViewContainer.visibility = View.VISIBLE
            preViewTextViewContainer.visibility = View.GONE
            originalBitMap = ZCFormUtil.getImageFromPath(recordValue.filePath)
            isCaptureTitle = true
            preViewImageView.setImageBitmap(originalBitMap)
            // Rotation is offered only without a timer, because the countdown returns on its own
            // and never applies a rotation.
            if(!isPreviewTimerEnabled){
                enabledImageRotation()
            }
        } else {
            preViewImageViewContainer.visibility = View.GONE
            preViewTextViewContainer.visibility = View.VISIBLE
            isCaptureTitle = false
            // The value is wrapped in quotes with a space on each side; a null scanResult shows as
            // the text null.
            fieldValue.text = "\" $scanResult \""
        }
        if (!isPreviewTimerEnabled) {
            secondaryTitleLayout.visibility = View.GONE
        } else {
            secondaryTitleLayout.visibility = View.VISIBLE
            // The total runs two seconds longer than the preview. Each tick shows the whole
            // seconds left minus one. With a duration of 3 the timer spans 5000 ms: a tick with 3
            // seconds left shows 2, and the tick with 1 second left returns the result, so the
            // display never reaches 0.
            object : CountDownTimer( ((preViewDuration+2)*1000).toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    secondaryTitleString = if (isCaptureTitle) this@PreviewActivity.resources.getString(
                        R.string.form_qrandbarcodescanner_label_scannedphotowillbeset,
                        (millisUntilFinished / 1000 - 1).toString()
                    ) else this@PreviewActivity.resources.getString(
                        R.string.form_qrandbarcodescanner_label_scannedvaluewillbeset,
                        (millisUntilFinished / 1000 - 1).toString()
                    )
                    secondaryTitle.text = secondaryTitleString
                    // The result is sent from the tick with one second left rather than from
                    // onFinish, which is empty.
                    if (millisUntilFinished / 1000 == 1L) {
                        val intent = Intent()
                        intent.putExtra("SCAN_RESULT", scanResult)
                        intent.putExtra("FIELD_ID", fieldId)
                        intent.putExtra("IS_ONLOAD_PERVIEW", isOnloadPreview)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }

                override fun onFinish() {}
            }.start()
        }
        setListenerForToolbarButtons(toolBar)
    }

    /**
     * Needs preViewImageView to already hold its bitmap, because the drawable's intrinsic size
     * decides portrait or landscape. Each click turns the view by 90 degrees and resizes its
     * layout params so the turned image fits the container. At 90 or 270 degrees the height takes
     * the container's width, and for landscape images the width also takes the container's height;
     * at 0 or 180 degrees they go back to the container's own size.
     */
    private fun enabledImageRotation() {
        var isPotraitMode = false
        val preViewImageViewContainer = findViewById<LinearLayout>(R.id.preViewImageViewContainer)
        val rotateImageButton = findViewById<FloatingActionButton>(R.id.rotateImageButton)
        rotateImageButton.visibility = View.VISIBLE
        if (ZCTheme.isDarkThemeApplied) {
            // In dark theme the button uses a fixed dark tint; otherwise it takes the app theme
            // color.
            rotateImageButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2E2E2E"))
        } else {
            val color = ZCBaseUtil.getThemeColor(this)
            rotateImageButton.backgroundTintList = ColorStateList.valueOf(color)
        }
        rotateImageButton.setImageDrawable(
            FontIconDrawable(
                this,
                getString(R.string.icon_rotate_image),
                16,
                Color.WHITE
            )
        )
        rotateImageButton.rippleColor = Color.parseColor("#11000000")
        val bitMapWidth = preViewImageView.drawable.intrinsicWidth
        val bitMapHeight = preViewImageView.drawable.intrinsicHeight
        // A square image counts as landscape, because equal sides leave isPotraitMode false.
        if(bitMapHeight > bitMapWidth) {
            isPotraitMode = true
        }

        rotationInfo = RotationInfo(0, false)
        rotateImageButton.setOnClickListener { v: View? ->
            rotateImageButton.isEnabled = false
            rotationInfo!!.rotate90degree()
            // Only the view is turned here; the bitmap and the file are not changed until Done
            // calls rotateOriginalBitmap.
            preViewImageView.animate().rotationBy(90f).setDuration(150L)
            if (isPotraitMode) {
                when (rotationInfo!!.rotation) {
                    270, 90 -> {
                        preViewImageView.layoutParams.height = preViewImageViewContainer.width
                        preViewImageView.requestLayout()
                    }
                    180, 0 -> {
                        preViewImageView.layoutParams.height = preViewImageViewContainer.height
                        preViewImageView.requestLayout()
                    }
                    else -> {
                        rotateImageButton.isEnabled = true
                        return@setOnClickListener
                    }
                }
            } else {
                when (rotationInfo!!.rotation) {
                    270, 90 -> {
                        preViewImageView.layoutParams.height = preViewImageViewContainer.width
                        preViewImageView.layoutParams.width = preViewImageViewContainer.height
                        preViewImageView.requestLayout()
                    }
                    180, 0 -> {
                        preViewImageView.layoutParams.height = preViewImageViewContainer.height
                        preViewImageView.layoutParams.width = preViewImageViewContainer.width
                        preViewImageView.requestLayout()
                    }
                    else -> {
                        rotateImageButton.isEnabled = true
                        return@setOnClickListener
                    }
                }
            }


            rotateImageButton.isEnabled = true
        }
    }

    /**
     * Tracks the total clockwise rotation in 90-degree steps, together with the orientation code
     * that ZCFormUtil.rotateBitmap receives.
     */
    class RotationInfo(rotation: Int = 0, isRotated: Boolean = false) {

        var rotation: Int = rotation
            private set

        // EXIF orientation value matching the current rotation
        var rotateTo: Int = 1
            private set

        /**
         * Adds 90 and wraps 360 back to 0, so a rotation starting at 0 stays within 0, 90, 180 and
         * 270. For example, 270 becomes 0 and rotateTo becomes 1. A rotation that is not a
         * multiple of 90 matches no branch and leaves rotateTo unchanged.
         */
        fun rotate90degree() {
            rotation += 90
            if(rotation ==360)rotation = 0

            when(rotation){
                0 -> {
                    rotateTo = 1
                }
                90 -> {
                    rotateTo = 6
                }
                180 -> {
                    rotateTo = 3
                }
                270 -> {
                    rotateTo = 8
                }
            }
        }
    }

    /**
     * Runs on Done even if the user turned the image back to 0, in which case rotateTo is 1. The
     * file is overwritten at quality 100 before it is decoded again at 600 by 600, so the cached
     * image under CapturedImage plus the field name shows the rotation.
     */
    private fun rotateOriginalBitmap(rotationInfo: RotationInfo) {
        originalBitMap = ZCFormUtil.rotateBitmap(originalBitMap!!, rotationInfo.rotateTo)
        val recordValue = ZCBaseUtil.getUserObject(fieldId) as ZCRecordValue?
        ZCFormUtil.storeBitmapToPath(originalBitMap!!, this, 100, recordValue!!.filePath)
        val captureImage = ZCFormUtil.decodeBitmapFromFile(recordValue.filePath, 600, 600)
        ZCBaseUtil.setUserObject(
            "CapturedImage" + recordValue.field.fieldName,
            captureImage
        )
    }

    /**
     * A missing extra keeps the field's default. A duration of 0 or less is stored but leaves the
     * timer off.
     */
    private fun extractIntentData(intent: Intent) {
        if (intent.hasExtra("SCAN_RESULT")) {
            scanResult = intent.extras!!.getString("SCAN_RESULT")
        }
        if (intent.hasExtra("FIELD_ID")) {
            fieldId = intent.extras!!.getString("FIELD_ID")
        }
        if (intent.hasExtra("PREVIEW_DURATION")) {
            preViewDuration = intent.getIntExtra("PREVIEW_DURATION", 0)
            if (preViewDuration > 0) {
                isPreviewTimerEnabled = true
            }
        }
        // The key spelling must match what the caller reads back and what every result intent
        // writes.
        isOnloadPreview = intent.getBooleanExtra("IS_ONLOAD_PERVIEW", false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Back is swallowed, so the user leaves through the toolbar buttons or through the countdown.
     */
    override fun onBackPressed() {}

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {}

    /**
     * Label choice: photo with a timer shows set-now and retry, photo without a timer shows done
     * and retry, and a scan shows set-now and scan-again.
     */
    private fun setListenerForToolbarButtons(toolBar: Toolbar?) {
        if (toolBar == null) {
            return
        }
        val doneActionLayout = toolBar.findViewById<RelativeLayout>(R.id.doneActionLayout)
        val backCancelActionLayout = toolBar.findViewById<RelativeLayout>(R.id.backCancelActionLayout)
        val doneButtonTextView = doneActionLayout.findViewById<ZCCustomTextView>(R.id.doneActionTextView)
        val backButtonTextView = backCancelActionLayout.findViewById<ZCCustomTextView>(R.id.backCancelActionTextView)
        if(ZCFieldType.isPhotoField(zcField!!.type)){
            if(isPreviewTimerEnabled) {
                doneButtonTextView.text = resources.getString(R.string.photo_preview_label_setnow);
                backButtonTextView.text = resources.getString(R.string.Retry);
            } else {
                doneButtonTextView.text = resources.getString(R.string.ui_label_done);
                backButtonTextView.text = resources.getString(R.string.Retry);
            }
        }else {
            doneButtonTextView.text =  resources.getString(R.string.photo_preview_label_setnow);
            backButtonTextView.text = resources.getString(R.string.form_qrandbarcodescanner_message_scanagain);
        }
        ZCBaseUtil.setTextAllCaps(
            backButtonTextView,
            backButtonTextView.text.toString(),
            ZCBaseUtil.isToolbarButtonTextCaps()
        )
        ZCBaseUtil.setTextAllCaps(
            doneButtonTextView,
            doneButtonTextView.text.toString(),
            ZCBaseUtil.isToolbarButtonTextCaps()
        )
        // For photo fields, the stored image is rotated first and the result carries no
        // SCAN_RESULT. For scans, the scanned value is returned.
        doneActionLayout.setOnClickListener {
            if (zcField == null) {
                return@setOnClickListener
            }
            if (ZCFieldType.isPhotoField(zcField!!.type)) {
                if (rotationInfo != null) {
                    rotateOriginalBitmap(rotationInfo!!)
                }
                val intent = Intent()
                intent.putExtra("FIELD_ID", fieldId)
                intent.putExtra("IS_ONLOAD_PERVIEW", isOnloadPreview)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                val intent = Intent()
                intent.putExtra("SCAN_RESULT", scanResult)
                intent.putExtra("FIELD_ID", fieldId)
                intent.putExtra("IS_ONLOAD_PERVIEW", isOnloadPreview)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        // A retake also finishes with RESULT_OK, so the caller must check the IS_RETAKE extra
        // rather than the result code.
        backCancelActionLayout.setOnClickListener {
            val intent = Intent()
            intent.putExtra("FIELD_ID", fieldId)
            intent.putExtra("IS_RETAKE", true)
            intent.putExtra("IS_ONLOAD_PERVIEW", isOnloadPreview)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Returns true without inflating any items, so the toolbar shows only the custom done and back
     * layouts.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean = true

}
