/*
 * Builds a search bar inside a toolbar's frame layout and returns the helper that drives it. The
 * bar is made once per toolbar and the helper is cached on the toolbar, so later calls only
 * retarget it. On first build, the colors are chosen from the dashboard theme, dark mode or the
 * primary theme. Listeners are wired on the back icon, the close icon and the text field before
 * the view is added. Every listener reads the helper's mSearchUICallback when the event fires
 * rather than keeping the callback passed in, so events go to whatever callback the helper holds
 * at that moment.
 */
package com.zoho.creator.a

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.zoho.bookings.a.R
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.SearchUIClientHelperImpl
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.SearchUICallback
import com.zoho.creator.ui.base.interfaces.SearchUIClientHelper
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.base.theme.isDashboardTheme
import com.zoho.creator.ui.base.theme.ui.ZCTheme

object CustomToolbarUtil {

    fun configureAndGetSearchLayoutInToolbar(mActivity: AppCompatActivity, fragment: ZCFragment?, customToolbar : CustomSupportToolbar, searchUICallback: SearchUICallback,hintText:String): SearchUIClientHelper {

        // The reuse path hands the existing helper the new activity, fragment and callback.
        // Nothing is inflated again, so the hintText and colors of this call are not applied.
        if (customToolbar.searchUIClientHelper != null) {
            customToolbar.searchUIClientHelper.changeCurrentHoldingObject(mActivity, fragment, searchUICallback)
            return customToolbar.searchUIClientHelper
        }
        val mZCAndroidTheme = mActivity.getZCAndroidTheme()!!
        val iconColorStr = ZCTheme.getMenuIconColor(mActivity!!)
        var iconColor: Int
        // A value starting with "#" is parsed as a hex color, e.g. "#FFFFFF" gives white. Any
        // other string falls back to the theme-derived menu icon color.
        iconColor = if (iconColorStr.startsWith("#")) {
            Color.parseColor(iconColorStr)
        } else {
            ZCBaseUtilKt.getThemeColorForMenuIcon(mActivity!!)
        }
        val bgColor: Int
        val hintColor: Int
        val searchTextColor: Int
        // The dashboard theme takes all three colors from fixed resources. Otherwise, dark mode
        // uses a black background with white hint text at 54% alpha, and the normal theme uses
        // colorPrimary with textColorOnPrimary at 54% alpha. Both non-dashboard cases share the
        // search_color text.
        if (mActivity.isDashboardTheme()) {
            bgColor = ContextCompat.getColor(mActivity!!,R.color.dashboard_search_bg_color)
            hintColor = ContextCompat.getColor(mActivity!!,R.color.dashboard_search_hint_color)
            searchTextColor = ContextCompat.getColor(mActivity!!,R.color.dashboard_search_text_color)
        } else {
            if (ZCBaseUtilKt.isDarkModeApplied(mActivity)) {
                bgColor = ContextCompat.getColor(mActivity!!,R.color.dark_mode_black_color_code)
                hintColor = ZCBaseUtilKt.setAlphaToColor(Color.WHITE, 0.54f)
            } else {
                bgColor = mZCAndroidTheme.colorPrimary
                hintColor = ZCBaseUtilKt.setAlphaToColor(mZCAndroidTheme.textColorOnPrimary, 0.54f)
            }
            searchTextColor = ContextCompat.getColor(mActivity!!,R.color.search_color)
        }

        val toolbarFrameLayout = customToolbar.findViewById<View>(R.id.customToolbar_FrameLayout) as FrameLayout
        // attachToRoot is false, so the view is not yet shown. It is added only at the end, after
        // all colors and listeners are set.
        val searchView = mActivity.layoutInflater.inflate(R.layout.custom_search_layout_in_toolbar,toolbarFrameLayout,false)

        val mSearchUIClientHelper = SearchUIClientHelperImpl(mActivity, fragment, customToolbar, toolbarFrameLayout, searchView, searchUICallback!!)
        // Stored on the toolbar before any wiring, so the next call for this toolbar takes the
        // reuse path above.
        customToolbar.searchUIClientHelper = mSearchUIClientHelper

        val searchParentLayout = searchView.findViewById<View>(R.id.custom_Search_Layout_Parent) as RelativeLayout
        val searchEditText = searchView.findViewById<View>(R.id.custom_Search_Layout_Search_EditText) as ZCCustomEditText
        val backImageView = searchView.findViewById<View>(R.id.custom_Search_Layout_Back_ImageView) as ZCCustomTextView
        val closeImageView = searchView.findViewById<View>(R.id.custom_Search_Layout_Close_ImageView) as ZCCustomTextView
        backImageView.setTextColor(iconColor)
        closeImageView.setTextColor(iconColor)
        searchEditText.setTextColor(searchTextColor)
        searchEditText.setHintTextColor(hintColor)
        searchEditText.hint=hintText as CharSequence
        // The cursor color is set only outside the dashboard theme, or when dark mode is on. A
        // black on-primary text color gets theme_color_two, and any other gets white. The
        // dashboard theme in light mode keeps the default cursor.
        if (!mActivity.isDashboardTheme()||ZCBaseUtilKt.isDarkModeApplied(mActivity)) {
            if (mZCAndroidTheme.textColorOnPrimary == Color.BLACK) {
                searchEditText.setTextCursorColor(ContextCompat.getColor(mActivity,R.color.theme_color_two))
            } else {
                searchEditText.setTextCursorColor(Color.WHITE)
            }
        }
        ViewCompat.setBackgroundTintMode(searchParentLayout, PorterDuff.Mode.SRC_OVER)
        ViewCompat.setBackgroundTintList(searchParentLayout, ColorStateList.valueOf(ContextCompat.getColor(mActivity,R.color.dashboard_search_bg_tint_color)))

        // The drawable is built from bgColor plus a 12%-white color. Which one shows depends on
        // that helper's dark-mode handling.
        searchParentLayout.background = ZCBaseUtilKt.getColorDrawableWithDarkModeSupportUsingColorInt(bgColor,
            ContextCompat.getColor(mActivity,R.color.twelve_percent_white))

        // This matches the IME_ACTION_SEARCH check in the editor action listener below.
        searchEditText.imeOptions = EditorInfo.IME_ACTION_SEARCH

        // Clearing the text first fires the TextWatcher, so the callback receives
        // onTextChanged("") before the bar is hidden and onBackIconPressed is sent.
        backImageView.setOnClickListener {
            searchEditText.setText("")
            CreatorDashboardFragment.hideKeyboardAndClearFocus(mActivity,searchEditText)
            toolbarFrameLayout.visibility = View.GONE
            mSearchUIClientHelper.mSearchUICallback?.onBackIconPressed()
        }

        // Only the text is cleared here. The watcher then hides this icon and reports the empty
        // string.
        closeImageView.setOnClickListener {
            searchEditText.setText("")
        }

        searchEditText.addTextChangedListener (object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged (s: CharSequence, start: Int, count: Int, after: Int) {}

            // The close icon shows only while there is text. Every change is reported, including
            // programmatic setText calls.
            override fun onTextChanged (s: CharSequence, start: Int, before: Int, count: Int) {
                val searchStr = s.toString()
                if (searchStr.isEmpty()) {
                    closeImageView.visibility = View.GONE
                } else {
                    closeImageView.visibility = View.VISIBLE
                }
                mSearchUIClientHelper.mSearchUICallback?.onTextChanged(searchStr)
            }
        })

        // Only the search action is consumed (returns true). Any other action returns false, so
        // default editor handling goes on.
        searchEditText.setOnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                CreatorDashboardFragment.hideKeyboardAndClearFocus(mActivity,searchEditText)
                mSearchUIClientHelper.mSearchUICallback?.onEditorActionPerformed()
                true
            } else {
                false
            }
        }

        toolbarFrameLayout.addView(searchView);
        return mSearchUIClientHelper
    }



}
