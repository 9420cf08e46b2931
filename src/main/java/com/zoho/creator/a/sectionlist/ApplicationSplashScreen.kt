/*
 * Shows a splash screen while the current application's required info loads, then hands off to the
 * dashboard. onCreate sets the theme and layout, binds the view model to the current application,
 * paints the background, name and icon, registers the result observer and only then starts the
 * fetch. The view model is the shared state: its zcApp drives every view set-up step, and its
 * sectionList and offline flag are passed on once the fetch reports success. On success the
 * section list is published globally, translation is applied, the dashboard is started with the
 * app and flags as extras, and the splash finishes.
 */
package com.zoho.creator.a.sectionlist

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.zoho.bookings.a.R
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.CompanyLogoDownloadManager
import com.zoho.creator.a.viewmodel.ApplicationSplashViewModel
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.CustomProgressBar
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.common.observerEvent
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ApplicationSplashScreen: ZCBaseActivity() {

    /**
     * Runs on the main dispatcher, so the logo block's view updates happen on the UI thread while
     * the repository call suspends.
     */
    private val mainCoroutineScope = (CoroutineScope(Dispatchers.Main))
    private lateinit var viewModel: ApplicationSplashViewModel
    private lateinit var progressBarLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When no application is current, onCreate returns right after super, so no layout, view
        // model or fetch is set up.
        val zcApp = ZOHOCreator.currentApplication ?: return
        ZCBaseUtil.setTheme(1, this, true);
        setContentView(R.layout.activity_application_splash_screen)
        viewModel = ViewModelProvider(this).get(ApplicationSplashViewModel::class.java)
        // zcApp has to be assigned before initializeViews, which reads it for the background
        // colour, the name and the logo preference.
        viewModel.zcApp = zcApp
        initializeViews()
        addObservers()
        progressBarLayout.visibility = View.VISIBLE
        val properties = asyncProperties(viewModel) {
            isShowAlertDialogForErrorOccurredCase = true
            isFinishActivityWhileCancelingErrorReporting = true
            networkErrorId = R.id.networkerrorlayout
            showLoading = false
        }
        viewModel.fetchRequiredInfo(properties)
    }

    private fun initializeViews() {
        val applicationSplashScreenParentLayout = findViewById<View>(R.id.application_splash_screen_parent_layout)
        // Unlike the icon colour, this parse is not wrapped, so an unparseable colour string
        // throws here.
        applicationSplashScreenParentLayout.setBackgroundColor(Color.parseColor(viewModel.zcApp.requireAppIconBackgroundColor(this)))
        findViewById<View>(R.id.networkerrorlayout).setBackground(null)
        findViewById<View>(R.id.relativelayoutformessagedisplay).setBackground(null)
        val applicationSplashScreenTextView = findViewById<ZCCustomTextView>(R.id.application_splash_screen_text_view)
        applicationSplashScreenTextView.text = viewModel.zcApp.appName
        progressBarLayout = findViewById<View>(R.id.relativelayout_progressbar)
        val pb = findViewById<CustomProgressBar>(R.id.pb1)
        pb.isCustomColor = true
        pb.progressColor = Color.WHITE
        // Logo preference 2 shows the app icon, 3 shows the company logo
        when(viewModel.zcApp.logoPreference){
            2 -> {
                setAppIconAsIcon()
            }
            3 -> {
                setCompanyLogoAsIcon()
            }
        }
    }

    private fun addObservers() {
        val applicationSplashScreenParentLayout = findViewById<View>(R.id.application_splash_screen_parent_layout)
        ZCBaseUtilKt.initViewModel(this, viewModel, applicationSplashScreenParentLayout, null)
        // The progress layout is hidden for both outcomes; on false the screen stays in place and
        // only the indicator goes away.
        viewModel.requiredInfoFetchLiveData.observerEvent(this) {
            progressBarLayout.visibility = View.INVISIBLE
            if(it) {
                startNextScreen()
            }
        }
    }

    private fun startNextScreen(){
        // Published globally before the dashboard starts, so it is already set when that activity
        // is created.
        ZOHOCreator.currentSectionList = viewModel.sectionList
        ApplicationDashboardUtil.applyTranslation(this, viewModel.zcApp)
        val applicationDashboardIntent = Intent(this, ApplicationDashboardActivityKt::class.java)
        applicationDashboardIntent.putExtra("ISCACHED", true)
        applicationDashboardIntent.putExtra("ISFROMDASHBOARD", true)
        applicationDashboardIntent.putExtra("ZCAPPLICATION", viewModel.zcApp)
        applicationDashboardIntent.putExtra("IS_SECTION_LIST_LOADED_IN_OFFLINE_MODE", viewModel.isOfflineSectionListLoaded)
        startActivity(applicationDashboardIntent)
        // Finishing removes the splash from the back stack, so Back from the dashboard does not
        // return here.
        finish()
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun setAppIconAsIcon() {
        val iconRelativeLayout = findViewById<ZCCustomTextView>(R.id.application_splash_screen_icon_textview)
        iconRelativeLayout.visibility = View.VISIBLE
        val zcApp = viewModel.zcApp
        // This first colour is applied before the icon text is set; like the call at the end, it
        // falls back to white when it cannot be parsed.
        iconRelativeLayout.setTextColor(try { Color.parseColor(zcApp.requireAppIconForegroundColor()) } catch (e: Exception) { Color.WHITE })
        // For type 1 the text names a brand icon: "cart-plus" becomes "cart_plus", which is looked
        // up as a string resource whose value is drawn with the icon font. An identifier of 0
        // means no such resource, leaving the text empty.
        if (zcApp.appIconType == 1) {
            val appIcon = zcApp.appIconText!!.replace("-", "_")
            iconRelativeLayout.typeface = TypefaceManager.getFontIconTypeFaceForTTFFile(this, "zc-app-brand-icons.ttf")
            var iconText = ""
            val identifier = resources.getIdentifier(appIcon, "string", packageName)
            if (identifier != 0) {
                try {
                    iconText = resources.getString(identifier)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            iconRelativeLayout.text = iconText
            iconRelativeLayout.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f)
        } else {
            // Any other type shows the icon text in upper case by the default locale, so "ab" is
            // displayed as "AB".
            iconRelativeLayout.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32f)
            iconRelativeLayout.setTextAppearance(this, android.R.attr.textAppearanceMedium)
            val iconChar = zcApp.appIconText!!.uppercase(Locale.getDefault())
            iconRelativeLayout.text = iconChar
        }
        // Set again after the text and appearance are applied, so the foreground colour is the one
        // left in effect.
        iconRelativeLayout.setTextColor(try {
            Color.parseColor(zcApp.requireAppIconForegroundColor())
        } catch (e: Exception) {
            Log.e("Application Splash", e.message!!)
            Color.WHITE
        })
    }

    private fun setCompanyLogoAsIcon() {
        val companyLogoImageView = findViewById<ImageView>(R.id.application_splash_screen_icon_imageview)
        mainCoroutineScope.launch {
            // A null name means no cached logo for this workspace, so nothing is shown from disk.
            val cacheLogoId = ZOHOCreator.getWorkSpaceRepository().getCompanyLogoFileName(viewModel.zcApp.workspaceId!!)
            cacheLogoId?.let {
                val photoFile = ZCBaseUtilKt.getCompanyLogoFile(this@ApplicationSplashScreen, it)
                // The cached image is shown at once; if the file is gone, the image view keeps its
                // layout visibility.
                if (photoFile.exists()) {
                    companyLogoImageView.visibility = View.VISIBLE
                    companyLogoImageView.setImageBitmap(BitmapFactory.decodeFile(photoFile.absolutePath))
                }
            }
            val companyLogoDownloadManager = CompanyLogoDownloadManager.getInstance(
                this@ApplicationSplashScreen
            )
            try {
                // The download starts whether or not a cached logo was shown; a ZCException is
                // only logged, and the result is not applied to the image view here.
                companyLogoDownloadManager.startAsync(viewModel.zcApp.workspaceId!!, viewModel.zcApp.appOwner!!)
            } catch (e: ZCException) {
                Log.e("Application Splash", "Exception in fetching company logo ::: " + e.message)
            }
        }
    }
}
