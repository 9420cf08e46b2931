/*
 * Hosts a single page screen. It reads the current component from ZOHOCreator, themes the toolbar,
 * and puts either an HTML or a ZML page fragment in the container, depending on the component
 * type. The app view model's demo-user refresh notifier reloads that fragment, or closes the
 * screen when no component is left. While the activity is resumed and its window has focus, NFC
 * foreground dispatch sends NDEF and NFC-F tag intents back to this same instance. Back presses go
 * to registered listeners first, then to the fragment, then to default handling.
 */
package com.zoho.creator.ui.page

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.NfcF
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.CustomActivityCallbackListener
import com.zoho.creator.ui.base.EnvironmentConfigureLayout
import com.zoho.creator.ui.base.ZCAppViewModelStoreOwners
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper
import com.zoho.creator.ui.base.viewmodel.ZCAppViewModel

public class PageActivity : ZCBaseActivity(), AndroidUIModeOverridableHelper {

    private var zcComponent:ZCComponent? = null

    private lateinit var parentContainer:View

    /**
     * These are checked in registration order on a back press, and the first listener that returns
     * true consumes it.
     */
    private val activityCallbackListeners = ArrayList<CustomActivityCallbackListener>()

    /**
     * This stays null when the device has no NFC or the setup in onCreate fails, which turns every
     * dispatch call into a no-op.
     */
    private var mNfcAdapter:NfcAdapter? = null

    private var pendingIntent:PendingIntent? = null

    private var intentFiltersArray:Array<IntentFilter>? = null

    private var techListsArray:Array<Array<String>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = ZOHOCreator.currentApplication
        zcComponent = ZOHOCreator.currentComponent
        ZCBaseUtil.setTheme((application?.themeColor ?: 1), this)
        setContentView(R.layout.activity_page)
        parentContainer = findViewById(R.id.page_activity_container)
        if(ZCBaseUtil.startAppFromSplashIfAppKilled(this)){
            /*This will be true if the app is killed from recents and again launched from recents*/
            /*In that case, startAppFromSplashIfAppKilled() will take care of the launching of app.*/
            /*So return here*/
            return
        }
        // With no current component there is nothing to show, so the screen closes before any view
        // setup.
        if(zcComponent==null){
            finish()
            return
        }
        try {
            // SINGLE_TOP makes tag intents reach this running instance through onNewIntent instead
            // of starting a new activity. Any exception in this block is swallowed and leaves NFC
            // disabled.
            pendingIntent = PendingIntent.getActivity(this, 0,Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)
            val ndef:IntentFilter = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
            ndef.addDataType("*/*")
            intentFiltersArray = arrayOf(ndef);
            techListsArray = arrayOf(arrayOf(NfcF::class.java.getName()));
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this)
        } catch (e:Exception) {
        }
        val toolbar = findViewById<Toolbar>(R.id.toolBarStartScreen)
        setSupportActionBar(toolbar)
        getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
        ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 1, zcComponent!!.componentName)
        setListenerForToolbarButtons(toolbar)
        val zcApplication = zcComponent!!.zcApp
        val appViewModel = ZCAppViewModelStoreOwners.of(this, zcApplication).get(
            ZCAppViewModel::class.java)
        val view = findViewById<EnvironmentConfigureLayout>(R.id.environment_configure_layout)
        view.setViewModel(this, appViewModel)
        appViewModel.demoUserChangeRefreshNotifier.observe(this, demoUserChangeObserver)
        // After recreation the fragment manager restores the previous fragment, so loading only on
        // first creation avoids replacing it.
        if(savedInstanceState == null){
            loadPageFragment()
        }
    }

    private val demoUserChangeObserver = Observer<Resource<List<ZCSection>>> { resource ->
        ZCBaseUtilKt.doDefaultScreenHandlingForResource(this, parentContainer, resource)
        // Only SUCCESS or ERROR act on the screen: the fragment is rebuilt for whatever component
        // is current after the refresh, or the screen closes if there is none.
        if (resource.status == ResourceStatus.SUCCESS || resource.status == ResourceStatus.ERROR) {
            if(ZOHOCreator.currentComponent==null){
                finish()
            }else{
                zcComponent = ZOHOCreator.currentComponent
                loadPageFragment()
            }
        }
    }

    private fun loadPageFragment() {
        // PAGE components get the HTML fragment, and every other type falls through to the ZML
        // fragment.
        var fragment = if(ZCComponentType.PAGE == zcComponent!!.type){
            HTMLPageFragment()
        } else {
            ZMLPageFragment()
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_place, fragment)
        // commitAllowingStateLoss does not throw if state was already saved, but in that case the
        // replacement may be lost on restore.
        transaction.commitAllowingStateLoss()
    }

    fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        toolbar?.let {
            val cancelButton = it.findViewById<RelativeLayout>(R.id.backCancelActionLayout)
            // The back/cancel layout acts like the system back button and goes through the same
            // listener and fragment checks.
            cancelButton.setOnClickListener(View.OnClickListener {
                onBackPressed()
            })
        }
    }

    override public fun onResume() {
        super.onResume()
        try {
            mNfcAdapter?.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray)
        } catch (e:Exception) {
        }
    }

    override public fun onBackPressed() {
        var backPressHandled = false
        var fragment:Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_place)
        
        for (activityCallbackListener in activityCallbackListeners) {
            backPressHandled = activityCallbackListener.onBackPressed()
            if (backPressHandled) {
                break
            }
        }
        // The fragment gets a chance only if no listener consumed the press; fragment types other
        // than these two go straight to default handling.
        if (!backPressHandled) {
            if (fragment is ZMLPageFragment) {
                backPressHandled = fragment.interceptBackPressed()
            } else if (fragment is HTMLPageFragment) {
                backPressHandled = fragment.interceptBackPressed()
            }
        }
        if (!backPressHandled) {
            super.onBackPressed();
        }
    }

    override public fun onNewIntent(intent:Intent) {
        super.onNewIntent(intent);
        // This replaces the stored intent so getIntent returns the newest one, such as a tag
        // delivered by foreground dispatch.
        setIntent(intent);
    }

    override public fun onPause() {
        super.onPause();
        try {
            mNfcAdapter?.disableForegroundDispatch(this);
        } catch (e:Exception) {
        }
    }

    override public fun onWindowFocusChanged(hasFocus:Boolean) {
        super.onWindowFocusChanged(hasFocus);
        try {
            // Dispatch follows window focus, so a dialog or another window on top stops tag
            // capture until focus returns.
            if (hasFocus) {
                mNfcAdapter?.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
            } else {
                mNfcAdapter?.disableForegroundDispatch(this);
            }
        } catch (e:Exception) {
        }
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {

    }


    /**
     * Duplicates are allowed, and unRegisterActivityCallBack removes only the first equal entry.
     */
    public fun registerActivityCallBack(callbackListener: CustomActivityCallbackListener) {
        activityCallbackListeners.add(callbackListener)
    }

    public fun unRegisterActivityCallBack(callbackListener: CustomActivityCallbackListener) {
        activityCallbackListeners.remove(callbackListener)
    }
}
