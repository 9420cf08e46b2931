/*
 * Shows a bottom sheet about the on-premise demo account. Part of the first point's text is a
 * tappable link: it opens the demo account through the hosting SplashScreenForOnPremise and then
 * dismisses the sheet. A close text view only dismisses the sheet. The theme is set in onCreate,
 * and setupDialog inflates the layout and wires both actions.
 */
package com.zoho.creator.a

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.bookings.a.R
import com.zoho.creator.ui.base.ZCCustomTextView

class OnPremiseDemoAccountInfoBottomSheetFragment : BottomSheetDialogFragment() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// setStyle must run before the dialog is created, which is why it sits in onCreate.
		setStyle(STYLE_NORMAL, R.style.ErrorReportingBottomSheetDialogTheme)
	}

	override fun setupDialog(dialog: Dialog, style: Int) {
		super.setupDialog(dialog, style)
		val contentView = LayoutInflater.from(
			context).inflate(R.layout.demo_account_info_bottom_sheet_layout, null, false)
		val closeTextView = contentView.findViewById<ZCCustomTextView>(R.id.on_premise_demo_account_info_layout_close_textView)
		val point1TextView = contentView.findViewById<ZCCustomTextView>(R.id.on_premise_demo_account_info_layout_point_1_textView)

		//Opens the demo account and closes the sheet
		val clickableSpan: ClickableSpan = object : ClickableSpan() {
			override fun onClick(widget: View) {
				// Only this host activity can open the demo account. With any other host, the tap
				// just dismisses the sheet.
				if (activity is SplashScreenForOnPremise) {
					(activity as SplashScreenForOnPremise?)!!.openDemoAccount()
				}
				this@OnPremiseDemoAccountInfoBottomSheetFragment.dismiss()
			}
		}
		val pointSpanned1 = SpannableStringBuilder(getString(R.string.splash_onpremise_demo_info_point_1))
		// Characters 3 up to, but not including, 13 of the localized string become the link and
		// are colored blue. Every translation must therefore be at least 13 characters long.
		pointSpanned1.setSpan(clickableSpan, 3, 13, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

		pointSpanned1.setSpan(ForegroundColorSpan(Color.BLUE), 3, 13, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
		point1TextView.text = pointSpanned1
		// Without LinkMovementMethod, the text view would not pass taps to the ClickableSpan.
		point1TextView.movementMethod = LinkMovementMethod.getInstance()
		closeTextView.setOnClickListener {
			this@OnPremiseDemoAccountInfoBottomSheetFragment.dismiss()
		}
		dialog.setContentView(contentView)
	}
}
