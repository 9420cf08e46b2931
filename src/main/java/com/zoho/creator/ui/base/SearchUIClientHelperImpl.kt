/*
 * Runs a search bar inside a toolbar frame for one client at a time: the fragment if one is given,
 * otherwise the activity. The client is held weakly, and the show, hide, keyboard and remove calls
 * first check that the caller is that same object, so an earlier client cannot drive the bar after
 * another has taken over. Showing makes the frame visible, fills and focuses the edit text, and
 * may raise the keyboard. Hiding always goes through a click on the back view, so that view's
 * click handler is the one closing path. removeSearchUI detaches this helper from the toolbar and
 * empties the frame.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.os.IBinder
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.zoho.creator.ui.base.interfaces.SearchUICallback
import com.zoho.creator.ui.base.interfaces.SearchUIClientHelper
import java.lang.ref.WeakReference

class SearchUIClientHelperImpl(
    private val mActivity: AppCompatActivity,
    zcFragment: ZCFragment?, private val customToolbar:CustomSupportToolbar,
    private val searchLayoutInToolbar:FrameLayout, searchView:View, searchUICallback: SearchUICallback):SearchUIClientHelper{
    /**
     * Held weakly so the helper does not keep a finished fragment or activity alive. Once the
     * client is collected, every client check fails.
     */
    private var mCurrentHoldingObject: WeakReference<Any>
    var mSearchUICallback: SearchUICallback? = null
        private set
    private val searchEditText =  searchView.findViewById<View>(R.id.custom_Search_Layout_Search_EditText) as EditText
    private val backImageView = searchView.findViewById<View>(R.id.custom_Search_Layout_Back_ImageView) as ZCCustomTextView

    init {
        mCurrentHoldingObject = WeakReference(zcFragment ?: mActivity)
        mSearchUICallback = searchUICallback
    }
    override fun changeCurrentHoldingObject(activity: AppCompatActivity,
                                            fragment: ZCFragment?,
                                            searchUICallback: SearchUICallback) {
        // The callback is null while the old search is closed and is set to the new client's
        // callback only after the switch.
        mSearchUICallback = null
        // Force mode skips the client check, so the bar is closed whoever held it.
        hideSearchUI(mCurrentHoldingObject, true)
        mCurrentHoldingObject = WeakReference(fragment ?: activity)
        mSearchUICallback = searchUICallback
    }

    override fun showSearchUI(clientObj: Any, searchText: String?, isKeyboardNeedToBeShown: Boolean):Boolean {
        if(isDifferentReference(clientObj)){
            return false
        }
        // Only a hidden bar is filled and focused. If the bar is already visible, its text and
        // focus are kept and true is still returned.
        if(searchLayoutInToolbar.visibility != View.VISIBLE) {
            searchLayoutInToolbar.visibility = View.VISIBLE
            searchEditText.setText(searchText)
            // Places the cursor at the end of the text; a null searchText gives position 0.
            searchEditText.setSelection(searchText?.length ?: 0)
            searchEditText.requestFocus()
            if(isKeyboardNeedToBeShown){
                val mgr =
                    mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                mgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        return true
    }

    override fun hideKeyboardIfShowing(clientObj:Any): Boolean {
        if(isDifferentReference(clientObj)){
            return false
        }
        // Returns true only when the search field had focus. Focus itself is kept, because
        // needClearFocus is passed as false.
        if(searchEditText.hasFocus()){
            hideKeyboardAndClearFocus(mActivity,searchEditText, false)
            return true
        }
        return false
    }

    override fun isSearchUIShowing(): Boolean {
        // Needs both window attachment and visibility, so a visible frame that is detached counts
        // as hidden.
        return ViewCompat.isAttachedToWindow(searchLayoutInToolbar) && searchLayoutInToolbar.visibility == View.VISIBLE
    }

    override fun hideSearchUI(clientObj:Any):Boolean{
        return hideSearchUI(clientObj, false)
    }

    private fun hideSearchUI(clientObj: Any, isForceHide: Boolean):Boolean {
        if(isDifferentReference(clientObj) && !isForceHide){
            return false
        }
        if(isSearchUIShowing()) {
            // Closes through the back view's click handler instead of changing visibility here.
            backImageView.callOnClick()
            return true
        }
        return false
    }

    override fun removeSearchUI(clientObj:Any) {
        if(isDifferentReference(clientObj)){
            return
        }
        // Unregisters from the toolbar and drops the callback before the close click, then removes
        // the frame's child views.
        customToolbar.setSearchUIClientHelper(null)
        mSearchUICallback = null
        if(isSearchUIShowing()){
            backImageView.callOnClick()
        }
        searchLayoutInToolbar.removeAllViews()
    }

    private fun isDifferentReference(clientObj: Any): Boolean {
        // A collected client counts as different, so after that point every guarded call rejects
        // any caller.
        return if(mCurrentHoldingObject.get() == null || mCurrentHoldingObject.get() != clientObj){
            true
        }else{
            false
        }
    }

    private fun hideKeyboardAndClearFocus(activity: AppCompatActivity, currentEditText: View?, needClearFocus:Boolean) {
        val imm = activity.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocus = activity.currentFocus
        var windowToken: IBinder? = null
        // Takes the window token from the activity's focused view, falling back to the given edit
        // text. With neither, the keyboard is left alone.
        if(currentFocus!=null){
            windowToken = activity.currentFocus?.windowToken
        }else if(currentEditText!=null){
            windowToken = currentEditText.windowToken
        }
        if(windowToken!=null) {
            imm.hideSoftInputFromWindow(windowToken, 0)
            if(needClearFocus) {
                activity.currentFocus?.clearFocus()
            }
        }
    }
}
