/*
 * A Robolectric test for the signature screen. It prepares a ZCRecordValue for a SIGNATURE field,
 * shares it through the "SIGNATURERECVALUE" user object and launches SignatureFieldActivity. It
 * then draws one stroke on the pad and presses done. The activity puts the drawing into that same
 * record value as a Bitmap, so the test reads the result from the object it supplied. The bitmap
 * must match the pad's size.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.LoadWebViewActivityTest
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignatureFieldActivityTest {

    @Test
    fun aDrawnSignatureComesBackAsAnImage() {
        ZCBaseUtil.setAppStarted(true)
        ZCBaseDelegate.setUIModuleHelper<UIProjectHelper>(UIProjectHelper::class.java, LoadWebViewActivityTest.inertHelper(UIProjectHelper::class.java))
        ZCBaseDelegate.setUIModuleHelper<ReportModuleUIHelper>(ReportModuleUIHelper::class.java, LoadWebViewActivityTest.inertHelper(ReportModuleUIHelper::class.java))
        ZOHOCreator.currentApplication = ZCApplication("owner", "Orders", "orders", false, null)
        val recordValue = ZCRecordValue(ZCField("Sign", ZCFieldType.SIGNATURE, "Sign"), null)
        // The activity reads the record value under this key and writes its Bitmap into fileValue.
        ZCBaseUtil.setUserObject("SIGNATURERECVALUE", recordValue)

        val activity = Robolectric.buildActivity(SignatureFieldActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The pad is the first child of the board, which is the first child of the signature
        // container.
        val board = activity.findViewById<RelativeLayout>(R.id.containerSigLayout)!!.getChildAt(0) as RelativeLayout
        val pad = board.getChildAt(0)
        // Three points: DOWN at (20, 20), MOVE to (120, 60), UP at (200, 40).
        stroke(pad, floatArrayOf(20f, 20f, 120f, 60f, 200f, 40f))
        activity.findViewById<View>(R.id.doneActionLayout)!!.performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        val image = recordValue.fileValue as Bitmap
        // The image has the pad's full width and height, not the size of the drawn stroke.
        assertEquals(pad.width, image.width)
        assertEquals(pad.height, image.height)
    }

    private fun stroke(view: View, points: FloatArray) {
        val time = SystemClock.uptimeMillis()
        // Walks the array as (x, y) pairs. The first pair is DOWN, the last is UP, and any pair in
        // between is MOVE. With a single pair, index 0 matches first, so only DOWN is sent.
        for (i in points.indices step 2) {
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.size - 2 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // The event time runs i ms after the down time, so the three points above fall at 0, 2
            // and 4 ms.
            val event = MotionEvent.obtain(time, time + i, action, points[i], points[i + 1], 0)
            view.dispatchTouchEvent(event)
            // The event is recycled once the view has handled it.
            event.recycle()
        }
    }
}
