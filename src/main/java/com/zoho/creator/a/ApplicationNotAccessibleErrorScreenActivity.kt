/*
 * Shows an error screen for an application the user cannot open, with the application's icon, its
 * name and two lines of explanation. The application comes from the "ZC_APPLICATION" intent extra,
 * else from ZOHOCreator.currentApplication; with neither, the activity finishes at once. The icon
 * is a rounded tile tinted with the application's colours, holding either a glyph from a bundled
 * icon font or the application's icon text in upper case. The explanatory text depends on the
 * application's category, and the close icon finishes the activity.
 */
package com.zoho.creator.a

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper
import java.util.Locale

class ApplicationNotAccessibleErrorScreenActivity : ZCBaseActivity(),AndroidUIModeOverridableHelper {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.layout_for_application_not_accessible_error_screen)
		// When both sources give null, finish() and return run, so nothing below is reached
		// without an application.
		val zcApplication : ZCApplication = (if(intent.getParcelableExtra<ZCApplication?>("ZC_APPLICATION") != null) {
			intent.getParcelableExtra("ZC_APPLICATION")
		}
		else {
			ZOHOCreator.currentApplication
		}) ?: run {
			finish()
			return
		}
		val appIconTextView = findViewById<ZCCustomTextView>(R.id.app_inaccessible_error_screen_app_icon_text_view)
		val appNameTextView = findViewById<ZCCustomTextView>(R.id.app_inaccessible_error_screen_app_name_text_view)
		val closeIconLayout = findViewById<View>(R.id.app_inaccessible_error_screen_close_icon_layout)
		val errorLine1TextView = findViewById<ZCCustomTextView>(R.id.app_inaccessible_error_screen_error_line_1_text_view)
		val errorLine2TextView = findViewById<ZCCustomTextView>(R.id.app_inaccessible_error_screen_error_line_2_text_view)



		//Setting APP ICON TEXT VIEW values
		val progressCornerLayerDrawable = ContextCompat.getDrawable(this, R.drawable.round_corner_app_icon)!!.mutate() as LayerDrawable
		// The drawable was mutated when loaded, so the colour and radius set here change only this
		// copy and not other views using the same resource.
		val progressCornerShape = progressCornerLayerDrawable.findDrawableByLayerId(R.id.shape_app_icon) as GradientDrawable
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
		// would stop onCreate here.
		progressCornerShape.setColor(Color.parseColor(zcApplication.requireAppIconBackgroundColor(this)))
		// Converts 10 dp to pixels: at density 2.0 the radius is 20 px.
		progressCornerShape.cornerRadius = 10 * resources.displayMetrics.density
		appIconTextView.text = zcApplication.appIconText
		appIconTextView.setTextColor(Color.parseColor(zcApplication.requireAppIconForegroundColor()))
		if (zcApplication.appIconType == 1) {//means icon application
			// appIconText must be non-null for icon applications; the !! throws otherwise.
			var appIcon: String = zcApplication.appIconText!!
			appIcon = appIcon.replace("-", "_")
			appIconTextView.typeface =
				TypefaceManager.getFontIconTypeFaceForTTFFile(this, "zc-app-brand-icons.ttf")
			// The icon name, with hyphens turned into underscores (for example "a-b" becomes
			// "a_b"), is looked up as a string resource of this package holding the font glyph;
			// getIdentifier returns 0 when none exists, and the icon then shows empty text.
			val resId: Int = resources.getIdentifier(appIcon,"string",packageName)
			val iconValueInUnicode: String = if (resId != 0) {
				try {
					(resources.getString(resId))
				} catch (e: Exception) {
					e.printStackTrace()
					""
				}
			} else {
				""
			}
			appIconTextView.text = iconValueInUnicode
			appIconTextView.textSize = 40f
		} else { //means alphabetical application
			appIconTextView.textSize = 32f
			// Below API 23 (M) only the two-argument overload exists, so the call is split by SDK
			// level.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) appIconTextView.setTextAppearance(android.R.attr.textAppearanceMedium) else appIconTextView.setTextAppearance(
				this,
				android.R.attr.textAppearanceMedium
			)
			// Upper-casing uses the device's default locale, so the result can differ between
			// locales.
			appIconTextView.text = zcApplication.appIconText!!.uppercase(Locale.getDefault())
		}
		appIconTextView.background = progressCornerLayerDrawable
		appNameTextView.text = zcApplication.appName

		// Categories 1 and 3 get the strings whose names end in for_admin; every other category
		// gets the for_shared_user strings.
		if(zcApplication.appCategory == 1 || zcApplication.appCategory == 3){
			errorLine1TextView.text = resources.getString(R.string.app_not_accessible_error_screen_error_line_1_for_admin)
			errorLine2TextView.text = resources.getString(R.string.app_not_accessible_error_screen_error_line_2_for_admin)
		}
		else{
			errorLine1TextView.text = resources.getString(R.string.app_not_accessible_error_screen_error_line_1_for_shared_user)
			errorLine2TextView.text = resources.getString(R.string.app_not_accessible_error_screen_error_line_2_for_shared_user)
		}

		closeIconLayout.setOnClickListener {
			finish()
		}
	}

}
