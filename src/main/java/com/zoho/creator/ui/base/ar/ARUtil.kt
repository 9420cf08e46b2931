/*
 * Launches the AR viewer activity, works out whether the device can run ARCore, and shows the
 * default snackbar when AR is unsupported or its status could not be fetched. Viewer config and
 * input data are handed over as ZCBaseUtil user objects. The helper class travels in the intent as
 * a class name, which ARViewModel later instantiates. A local device check on API level and OpenGL
 * ES runs before ARCore is asked. The callback-based check keeps polling ARCore while its answer
 * is transient; the synchronous check does not.
 */
package com.zoho.creator.ui.base.ar

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.AugmentedImage
import com.zoho.creator.ar.model.ModelData
import com.zoho.creator.ar.model.Point3
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ar.interfaces.ARViewModelHelper
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerInputData
import com.zoho.creator.ui.base.interfaces.UIProjectHelper

import kotlin.reflect.KClass

internal object ARUtil {

fun startActivityForModelViewer(activity: AppCompatActivity, fragment: Fragment?, requestCode: Int, viewerInputData: ARViewerInputData, arViewerConfig: ARViewerConfig, viewModelHelperClass: KClass<out ARViewModelHelper>) {
        startARViewerActivity(activity, fragment, requestCode, viewerInputData, arViewerConfig, viewModelHelperClass);
    }

    /**
     * Builds fresh input data from the component, the AR field and the marker sets to scan, then
     * opens the same viewer used for model viewing.
     */
    fun startActivityForMarkerScan(activity: AppCompatActivity, fragment: Fragment?, requestCode: Int, zcComponent: ZCComponent, arField: ZCField, inputMarkerSets: List<ARSet>, arViewerConfig: ARViewerConfig, viewModelHelperClass: KClass<out ARViewModelHelper>) {
        val viewerInputData = ARViewerInputData(zcComponent);
        viewerInputData.arField = arField;
        viewerInputData.inputMarkerSets = inputMarkerSets;
        startARViewerActivity(activity, fragment, requestCode, viewerInputData, arViewerConfig, viewModelHelperClass);
    }

    /**
     * Config and data are stored as shared user objects under fixed keys instead of intent extras,
     * so the receiving side must read them back with the same keys. The helper is sent as its
     * qualified class name, which ARViewModel.setViewModelHelper loads by reflection, so that
     * class needs a public no-argument constructor. Launching from the fragment when one is given
     * routes the result to that fragment's onActivityResult rather than the activity's.
     */
    private fun startARViewerActivity(activity: AppCompatActivity, fragment: Fragment?, requestCode: Int, data: ARViewerInputData, config: ARViewerConfig, viewModelHelperClass: KClass<out ARViewModelHelper>) {

        val intent = Intent(activity, ARActivity::class.java);
        intent.putExtra("KEY__AR_VIEWMODEL_HELPER", viewModelHelperClass.qualifiedName);
        ZCBaseUtil.setUserObject("KEY__AR_VIEWER_CONFIG", config);
        ZCBaseUtil.setUserObject("KEY__AR_VIEWER_DATA", data);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Copies the model's camera position into a Point3 when it has one; with no position the point
     * is null, and anchor and image also default to null.
     */
    internal fun getModelData(arModel: ARModel, modelFilepath: String, anchor: Anchor? = null, image: AugmentedImage? = null): ModelData {
        val position = arModel.getCameraPosition();
        val point3 = if (position == null) null else Point3(position.getX(), position.getY(), position.getZ());
        return ModelData(Uri.parse(modelFilepath),point3,  anchor, image);
    }

    /**
     * One-shot check that returns 2 without asking ARCore when the device check fails. Unlike
     * isDeviceSupportAR it does not wait out a transient ARCore answer, so a device that is still
     * being checked, or one that reports UNKNOWN_ERROR, yields 0.
     */
    fun getCurrentARAvailablityStatus(context: Context): Int {
        // Status codes: 1 = supported, 2 = unsupported, 0 = status could not be fetched
        var arStatus: Int;
        if (!isDeviceSupportsPrimaryARCoreCondition(context)) {
            arStatus = 2
        } else {
            val arCoreAvailability = ArCoreApk.getInstance().checkAvailability(context.getApplicationContext());
            arStatus = if (arCoreAvailability.isSupported) 1
            else if (arCoreAvailability.isUnsupported) 2
            else 0;
        }
                return arStatus;
            }

            /**
             * Reports the status through the callback instead of returning it; the second argument
             * is true only when ARCore answered UNKNOWN_TIMED_OUT.
             */
            fun isDeviceSupportAR(context: Context, arAvailablityCallback: ARAvailablityCallback) {
                if (!isDeviceSupportsPrimaryARCoreCondition(context)) {
                    arAvailablityCallback.onARStatusReceived(2, false);
                    return;
                } else {
                    val arCoreAvailability = ArCoreApk.getInstance().checkAvailability(context.getApplicationContext());
                    // While ARCore is still checking, the whole check is re-run on the main looper
                    // every 200 ms until a final answer arrives. The callback may therefore run
                    // later on the main thread rather than on the caller's thread.
                    if (arCoreAvailability.isTransient) {
                        Handler(Looper.getMainLooper()).postDelayed(Runnable { isDeviceSupportAR(context, arAvailablityCallback) }, 200)
                    } else {
                        if (arCoreAvailability.isSupported) {
                            arAvailablityCallback.onARStatusReceived(1, false);
                        } else if (arCoreAvailability.isUnsupported || arCoreAvailability == ArCoreApk.Availability.UNKNOWN_ERROR) {
                            arAvailablityCallback.onARStatusReceived(2, false);
                        } else {
                            arAvailablityCallback.onARStatusReceived(0, arCoreAvailability == ArCoreApk.Availability.UNKNOWN_TIMED_OUT);
                        }
                    }
                }
            }

            /**
             * Requires Android 7.0 (API 24) or later and an OpenGL ES version of at least 3.0. The
             * version string is parsed as a number, so "3.2" passes and "2.0" fails.
             */
            fun isDeviceSupportsPrimaryARCoreCondition(context: Context): Boolean {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    return false;
                } else {
                    val openGlVersionString = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getDeviceConfigurationInfo().getGlEsVersion();
                    return !(openGlVersionString.toDouble() < 3.0);
                }
            }

            /**
             * Only statuses 2 and 0 show a snackbar; 1 or any other value shows nothing. The given
             * anchor is replaced when the dashboard supplies its own snackbar location.
             */
            fun doDefaultHandlingForARUnsupportOrErrorStatus(activity: AppCompatActivity, anchorView: View, @ARSupportStatus arStatus: Int, isNoNetwork: Boolean) {
                var anchorView = anchorView;
                val customSnackbarAnchorView = getCustomSnackbarAnchorView(activity);
                if (customSnackbarAnchorView != null) {
                    anchorView = customSnackbarAnchorView;
                }
                when (arStatus) {
                    2 -> {
                        val snackbar = Snackbar.make(anchorView, activity.getString(R.string.ar_message_unsupported), Snackbar.LENGTH_SHORT);
                        snackbar.setActionTextColor(ZCBaseUtilKt.getThemeTextColor(activity));
                        val snackbarView = snackbar.getView();
                        snackbarView.setPadding(ZCBaseUtil.dp2px(5, activity), 0, 0, 0);
                        // The learn-more action opens the AR requirements help page through
                        // ZCBaseUtil.loadURLInChromeTab.
                        snackbar.setAction(R.string.ui_label_learnmore, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                ZCBaseUtil.loadURLInChromeTab(activity, null, "https://help.example/ar-requirements.html#ar_requirements", null, false, -1);
                            }
                        })
                        snackbar.show();
                    }
                    0 -> {
                        // isNoNetwork selects the no-network message; otherwise the generic error
                        // message is shown.
                        val errorMessage = if (isNoNetwork) activity.getString(R.string.commonerror_nonetwork) else activity.getString(R.string.commonerror_erroroccured)
                        val snackbar = Snackbar.make(anchorView, errorMessage, Snackbar.LENGTH_SHORT);
                        val snackbarView = snackbar.getView();
                        snackbarView.setPadding(ZCBaseUtil.dp2px(5, activity), 0, 0, 0);
                        snackbar.show();
                    }
                }
            }

            /**
             * Returns a view only when the activity is the application dashboard and its layout
             * type is 3. In every other case it returns null, which leaves the caller's anchor in
             * place.
             */
            private fun getCustomSnackbarAnchorView(activity: AppCompatActivity): View? {
                var anchorView: View? = null;
                val uiProjectHelper = ZCBaseDelegate.getHelper(UIProjectHelper::class.java);
                if (uiProjectHelper.isApplicationDashBoardActivity(activity) && uiProjectHelper.getLayoutTypeFromApplicationdashBoard(activity) == 3) {
                    anchorView = uiProjectHelper.getsnackbarlocationFromApplicationDashBoard(activity);
                }
                return anchorView;
            }

            /**
             * Delegates to ZCBaseUtilKt so AR classes in this package can check the theme through
             * ARUtil.
             */
            internal fun isDarkModeApplied(context: Context): Boolean {
                return ZCBaseUtilKt.isDarkModeApplied(context);
}

}
