/*
 * Supplies the form module's side of the shared UI helper interface. It maps the FORM component
 * type to FormActivity. Most other methods check whether a fragment, passed in or found in
 * R.id.fragment_place, is a FormFragment; if so they forward a reload, open-URL list, state value
 * or payment check to it, and otherwise return false. The Boolean results tell the caller whether
 * this module acted. Factory methods build an embeddable FormFragment and a
 * ConnectionFormFragment, while the print and sign-out helpers return null.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionForm
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ComponentPrintHelper
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCTaskInvoker
import com.zoho.creator.ui.base.connection.ConnectionFormClientHelper
import com.zoho.creator.ui.base.connection.ConnectionFormHelper
import com.zoho.creator.ui.base.interfaces.EmbeddableComponentStateListener
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.base.interfaces.SignOutCallbackForModule

class FormModuleUIHelperImpl : FormModuleUIHelper {

    /**
     * Only FORM maps to an activity class; every other component type returns null.
     */
    override fun getIntentClass(componentType :ZCComponentType) :Class<*>? {
        if (componentType === ZCComponentType.FORM) {
              return FormActivity::class.java
        }
        return null
    }

    /**
     * Application and component are ignored, so the intent always targets FormActivity and carries
     * no extras from here.
     */
    override fun getIntent(activity: Activity, application: ZCApplication?, component: ZCComponent?): Intent {
        return Intent(activity, FormActivity::class.java)
    }

    override fun handleUnableToOpenUrl(activity: AppCompatActivity) {
        // The reload runs only when the fragment now in fragment_place is a FormFragment; if there
        // is no fragment or it is another type, nothing happens.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_place)
        if (fragment is FormFragment) {
            fragment.reloadForm()
        }
    }

    override fun handleScriptRefresh(activity: AppCompatActivity, openUrlList: List<ZCOpenUrl>): Boolean {
        // The !! throws NullPointerException when fragment_place holds no fragment; otherwise the
        // work goes to the three-argument overload.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_place)!!
        return handleScriptRefresh(activity, openUrlList, fragment)
    }

    override fun handleScriptRefresh(
        activity: AppCompatActivity,
        openUrlList: List<ZCOpenUrl>,
        frag: Fragment
    ): Boolean {
        val fragment = frag
        // The open-URL list is stored on the form before reloadForm is called; true is returned
        // only for a FormFragment.
        if (fragment is FormFragment) {
            fragment.setOpenUrlListInComp(openUrlList)
            fragment.reloadForm()
            return true
        }
        return false
    }

    override fun setAndExecuteLinkNameError(taskInvoker: ZCTaskInvoker, state: String): Boolean {
        // The state is assigned only when the invoker is a FormFragment, and false means it was
        // not applied.
        if(taskInvoker is FormFragment){
            taskInvoker.state = state
            return true
        }
        return false
    }

    override fun handleSameWindowOpenUrl(activity: AppCompatActivity, newIntent: Intent, openUrlWindowType: ZCOpenUrl.WindowType, requestCode: Int): Boolean {
        // Only request code 28 is handled. The result is set on the current activity, the new
        // intent is started and the current activity finishes, so the new screen replaces it.
        // Other codes return false.
        if (requestCode == 28) {

            ZCBaseUtil.setResultForOpenUrlInPopupSameWindow(openUrlWindowType, activity, newIntent)

            activity.startActivity(newIntent)
            activity.finish()
            return true
        }
        return false
    }

    override fun isFormScreen(activity: AppCompatActivity, fragment: Fragment?): Boolean {

        // True when the fragment is a FormFragment or, failing that, when the activity is a
        // FormActivity; a null fragment falls through to the activity check.
        return if (fragment != null && fragment is FormFragment) {
            true
        }else if(activity is FormActivity){
            true
        }else{
            false
        }
    }

    override fun doHandlingForNotesField(context: Context, urlString: String){
        // Works on ZCBaseUtil.getActivity() rather than the given context, and opens the URL only
        // when that activity is a form screen.
        val activity = ZCBaseUtil.getActivity()
        if(isFormScreen(activity,null)) {
            val activity = ZCBaseUtil.getActivity()
            // The ZOHOUser comes from the activity intent's "ZOHOUSER" extra; the non-null cast
            // throws if that extra is absent.
            val user = ZCBaseUtil.getActivity().getIntent().getParcelableExtra<Parcelable>("ZOHOUSER") as ZOHOUser
            ZCBaseUtil.openUrl(urlString, activity, null, user, ZCOpenUrl.WindowType.NEW_WINDOW, "", 38, null)
        }
    }

    override fun getFormFragmentToEmbedForm(zcComponent: ZCComponent, tag: ZCHtmlTag?, container: ZCComponentViewContainer?, listener: EmbeddableComponentStateListener?): Fragment {
        return FormFragment.getFormFragmentToEmbedForm(zcComponent, tag, container, listener)
    }

    override fun isFormFragment(fragment: Fragment): Boolean {
        return  fragment is FormFragment
    }

    override fun isBlockOpenURL(fragment : Fragment) : Boolean {
        if(fragment is FormFragment){
            val formFragment = fragment
            // The payment-callback check uses the global ZOHOCreator.currentComponent, not a
            // component taken from the fragment.
            return formFragment.checkWhetherOpenURLShouldBlockForPaymentCallback(ZOHOCreator.currentComponent)
        }
        return false
    }

    override fun refreshComponent(activity: AppCompatActivity, fragment: Fragment): Boolean {
        if(fragment is FormFragment){
            fragment.reloadComponent()
            return true
        }
        return false
    }

    /**
     * Precondition: the fragment must be a FormFragment, otherwise the cast throws
     * ClassCastException.
     */
    override fun setExitFormWithAlertInFormFragment(fragment: ZCFragment){
        (fragment as FormFragment).setExitFormWithAlert(true)
    }

    override fun getConnectionFormHelper(activity: AppCompatActivity, zcApplication: ZCApplication, connection: ZCConnection, zcConnectionForm: ZCConnectionForm, connectionFormClientHelper: ConnectionFormClientHelper): ConnectionFormHelper? {
        // The returned ConnectionFormFragment acts as the helper, so this never returns null even
        // though the type allows it.
        return ConnectionFormFragment(connection, zcApplication, zcConnectionForm, connectionFormClientHelper)
    }

    /**
     * The form module supplies no print helper; the sign-out helper below is null too.
     */
    override fun getComponentPrintHelper(zcBaseActivity: ZCBaseActivity, fragment: Fragment): ComponentPrintHelper? {
        return null
    }

    override fun getModuleSignOutHelper(): SignOutCallbackForModule? {
       return null
    }


    override fun getSubmitLoaderLayoutId(): Int {
        return com.zoho.creator.ui.form.R.layout.layout_submit_loader
    }
}
