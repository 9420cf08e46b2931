/*
 * Screen that hosts a CommentsFragment under a themed toolbar and lets the fragment set the
 * toolbar title. The fragment is added only on first creation, and after recreation the fragment
 * manager restores it. In both cases onAttachFragment hands this activity to the fragment, so its
 * title updates reach titleTextView.
 */
package com.zoho.creator.ui.report.base.comments

import android.os.Bundle
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper
import com.zoho.creator.ui.report.base.R

class RecordCommentsActivity : ZCBaseActivity(), CommentsFragmentContainerHelper, AndroidUIModeOverridableHelper {

    private var titleTextView: ZCCustomTextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ZCBaseUtil.setTheme(ZCBaseUtil.getThemeColorType(), this)
        setContentView(R.layout.activity_record_comment)
        val toolbar = findViewById<Toolbar>(R.id.toolBar)
        titleTextView = toolbar.findViewById<ZCCustomTextView>(R.id.actionBarTitle)
        setSupportActionBar(toolbar)
        ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 1, "")
        setListenerForToolbarButtons(toolbar)

        // Skipping this on restore keeps a new, empty fragment from replacing the restored one.
        if(savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fragment_place, CommentsFragment())
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    override fun onAttachFragment(fragment : Fragment) {
        super.onAttachFragment(fragment)

        if (fragment is CommentsFragment) {
            // Registers this activity as the fragment's container, so its updateTitle calls arrive
            // here.
            fragment.setContainerImpl(this)
        }
    }

    private fun setListenerForToolbarButtons(toolbar : Toolbar) {
        val backCancelLayout = toolbar.findViewById<RelativeLayout>(R.id.backCancelActionLayout)
        // The toolbar's back/cancel area behaves like the system back action.
        backCancelLayout.setOnClickListener { onBackPressed() }
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode : Boolean, isNetworkAvailable : Boolean) {
    }

    override fun updateTitle(title : String) {
        // A title sent before onCreate has found the view is dropped.
        titleTextView?.text = title
    }
}
