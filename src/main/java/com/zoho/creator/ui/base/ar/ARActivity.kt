/*
 * Shows an ARViewerFragment full screen and returns the ARModel the user picks to the calling
 * activity as its result. onCreate fills ARDataViewModel once from two stored user objects and an
 * intent extra, and finishes at once if any of them is missing. onAttachFragment then gives the
 * fragment that data provider and this activity as its container helper. The cancel and action
 * callbacks set the result and close the activity.
 */
package com.zoho.creator.ui.base.ar

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ar.interfaces.ARViewerFragmentContainerHelper
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerDataProvider
import com.zoho.creator.ui.base.ar.model.ARViewerInputData
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper

open class ARActivity : ZCBaseActivity(), ARViewerFragmentContainerHelper, AndroidUIModeOverridableHelper {
    private lateinit var viewModel: ARDataViewModel
    /**
     * Read once when the activity is constructed; it may be null, which the theme fallback below
     * handles.
     */
    private val zcApplication: ZCApplication? = ZOHOCreator.currentApplication

    private lateinit var mContentView: View

    /**
     * Uses the AndroidUIModeOverridableHelper implementation rather than any inherited from
     * ZCBaseActivity.
     */
    override fun getZCApplicationInstance(): ZCApplication? {
        return super<AndroidUIModeOverridableHelper>.getZCApplicationInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to theme value 1 when there is no current application.
        val theme = zcApplication?.themeColor ?: 1
        ZCBaseUtil.setTheme(theme, this)
        window.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                statusBarColor = Color.TRANSPARENT
            }
            // Keeps the layout from resizing or panning when a soft keyboard appears.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }

        setContentView(R.layout.ar_activity_layout)
        mContentView = findViewById(R.id.content_view)
        ZCBaseUtilKt.hideSystemUIForActivity(window, mContentView)
        // The view model survives configuration changes, so the stored objects below are read only
        // when it has no provider yet.
        viewModel = ViewModelProvider(this).get(ARDataViewModel::class.java)
        if (!viewModel.isDataAvailable()) {
            val dataProviderInstance = ZCBaseUtil.getUserObject("KEY__AR_VIEWER_DATA") as? ARViewerInputData
            val configInstance = ZCBaseUtil.getUserObject("KEY__AR_VIEWER_CONFIG") as? ARViewerConfig
            val viewModelHelperClassName = intent.getStringExtra("KEY__AR_VIEWMODEL_HELPER")
            // All three values are required; if any is null the provider stays unset and the
            // activity finishes below.
            if (dataProviderInstance != null && configInstance != null && viewModelHelperClassName != null) {
                viewModel.setDataProvider(ARViewerDataProvider(dataProviderInstance, configInstance, viewModelHelperClassName))
            }
        }

        if (viewModel.isDataAvailable()) {
            // On recreation the fragment manager restores the existing fragment, so replacing it
            // again would create a duplicate.
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().replace(R.id.content_view, ARViewerFragment()).commitAllowingStateLoss()
            }
        } else {
            finish()
        }

    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)

        if (fragment is ARViewerFragment) {
            fragment.setContainerHelper(this)
            if (!::viewModel.isInitialized) {
                viewModel = ViewModelProvider(this).get(ARDataViewModel::class.java)
            }
            fragment.dataProvider = viewModel.arViewerDataProvider
        }
    }

    override fun onMarkerDetectionStateUpdated(isMarkerDetected: Boolean) {
        //No need to handle.
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Hides the system UI again each time the window regains focus.
            ZCBaseUtilKt.hideSystemUIForActivity(window, mContentView)
        }
    }

    override fun onCancelButtonClicked() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onActionButtonClicked(model: ARModel?) {
        // A null model is ignored: no result is set and the activity stays open.
        if (model != null) {
            val resultIntent = Intent()
            // The caller reads the chosen model under "RESULT_AR_MODEL" when the result is
            // RESULT_OK.
            resultIntent.putExtra("RESULT_AR_MODEL", model)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    override fun onSecondaryActionButtonClicked() {
        //No need to handle.
    }

}
