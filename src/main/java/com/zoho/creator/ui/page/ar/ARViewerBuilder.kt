/*
 * Builds an embedded AR viewer widget for a page element and coordinates the AR fragments placed
 * in its container. build checks AR availability, then buildInternal picks a layout from the
 * inputs present. With a direct input, a markerless or combined fragment is added at once. With
 * marker inputs only, a scan button in a ViewSwitcher loads a marker-scan fragment on click. With
 * neither, an error layout is shown. A fragment-lifecycle callback hands this object to fragments
 * attached to the container id; those fragments then call back through the helper, viewer and
 * mode-switch interfaces to open or close the full-screen dialog, switch between marker scanning
 * and the direct model, and reset when another viewer starts its camera.
 */
package com.zoho.creator.ui.page.ar

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.Vector3D
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.CustomClickableSpan
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ar.ARAvailablityCallback
import com.zoho.creator.ui.base.ar.ARUtil
import com.zoho.creator.ui.base.ar.ARViewerFragment
import com.zoho.creator.ui.base.ar.interfaces.ARViewerFragmentContainerHelper
import com.zoho.creator.ui.base.ar.interfaces.ARViewerModeSwitchListener
import com.zoho.creator.ui.base.ar.model.ARViewerDataProvider
import com.zoho.creator.ui.base.ar.model.ARViewerInputData
import com.zoho.creator.ui.base.ar.model.ARViewerMode
import com.zoho.creator.ui.base.ar.model.ARViewerType
import com.zoho.creator.ui.page.PageARViewModelHelper
import com.zoho.creator.ui.page.R
import com.zoho.creator.ui.page.ZCPageUtil
import com.zoho.creator.ui.page.ZMLPageFragment
import com.zoho.creator.zml.android.model.ARDirectInput
import com.zoho.creator.zml.android.model.Viewer
import com.zoho.creator.zml.android.util.Tooltip

/**
 * With a null parentFragment, fragments go into the activity's support fragment manager instead of
 * a page fragment's child manager, and the host checks in onARCameraStarted and isBeingInteracted
 * return early.
 */
class ARViewerBuilder(val activity: AppCompatActivity, private val parentFragment: ZMLPageFragment?, private val pageComponent: ZCComponent, private val viewerElement: Viewer) : ARViewerFragmentContainerHelper, ARMarkerAndDirectInputFragment.FragmentContainerHelper, ARViewerInterface, ARViewerModeSwitchListener {

    /**
     * Every transaction, lookup and lifecycle callback in this class uses this manager, so the
     * container id is only meaningful within it.
     */
    private var fragmentManager: FragmentManager = parentFragment?.childFragmentManager ?: activity.supportFragmentManager ;

    /**
     * Stays -1 until buildInternal runs; onActionButtonClicked ignores clicks while it is -1, and
     * the lifecycle callbacks match fragments by comparing their id against it.
     */
    private var arFragmentContainerId : Int = -1;

    /**
     * Set only for the marker-only layout, so every displayedChild update is skipped for other
     * layouts. Child 0 holds the scan button and child 1 holds the fragment container.
     */
    private var containerSwitcher: ViewSwitcher? = null ;

    private var hasDirectInput : Boolean = false ;

    private var hasMarkerInput : Boolean = false ;

    /**
     * Reported by the fragment through onMarkerDetectionStateUpdated; it decides whether
     * hideOrRemoveMarkerScanFragment removes the fragment or only hides it.
     */
    private var isMarkerDetected : Boolean = false ;

    /**
     * Non-null from show until onDialogDismiss; its presence decides the embed state given to new
     * or updated viewer fragments.
     */
    private var currentFullScreenDialog : ARViewerDialogFragment? = null ;

    /**
     * Set to true just before a cancel-driven dismiss and reset when a new dialog opens; the
     * reattach callback reads it to choose between returning to the scan button and keeping the
     * viewer visible.
     */
    private var isCancelledAction : Boolean = false ;

    /**
     * A positive custom height in dp is converted to px with a floor of 200dp; any other value
     * falls back to 450dp. For example, customHeight 120 yields dp2px(200) and 300 yields
     * dp2px(300).
     */
    private fun getViewerHeight() : Int {
        if (viewerElement.customHeight > 0) {
            return ZCBaseUtil.dp2px(viewerElement.customHeight, activity).coerceAtLeast(ZCBaseUtil.dp2px(200, activity))
        } else {
            return ZCBaseUtil.dp2px(450, activity)
        }
    }

    /**
     * Assigned only when buildInternal produces the view; the unsupported-error paths of build
     * leave it null.
     */
    private var contentView : View? = null ;

    /**
     * Callbacks are registered before build can add a fragment, so the first fragment attached to
     * the container already gets this object as its helper.
     */
    init {
        // A null directInput or a blank model file key both count as having no direct input.
        hasDirectInput = !viewerElement.directInput?.modelFileKey.isNullOrBlank()
        hasMarkerInput = !viewerElement.markerInputs.isNullOrEmpty()
        registerFragmentListenerToAttachContainerHelper()
        parentFragment?.addARViewerWidget(this);
    }

    /**
     * The result depends on the status reported by ARUtil: status 1 builds the viewer at once,
     * status 2 returns the unsupported error view, and any other status returns an empty
     * placeholder that is filled once isDeviceSupportAR answers. Passing -1 for containerId makes
     * buildInternal generate an id.
     */
    fun build(parent: ViewGroup, containerId : Int) : View {
        val arAvailableStatus = ARUtil.getCurrentARAvailablityStatus(activity)
        when(arAvailableStatus) {
            1 -> {
                val view = buildInternal(parent, containerId)
                contentView = view
                return view
            }
            2 -> {
                return getARUnsupportedErrorView(false)
            }
            else -> {
                // The placeholder wraps its content, so its height follows whichever view the
                // callback adds later.
                val parentLayout = FrameLayout(activity)
                parentLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                ARUtil.isDeviceSupportAR(activity, object : ARAvailablityCallback{
                    override fun onARStatusReceived(status: Int, isAppSupported: Boolean) {
                        if (status == 1) {
                            val view = buildInternal(parentLayout, containerId)
                            contentView = view
                            parentLayout.addView(view)
                        } else {
                            // A late answer of status 2 shows the specific unsupported message;
                            // any other non-1 status shows the generic error.
                            val errorView = getARUnsupportedErrorView(status != 2)
                            parentLayout.addView(errorView)
                        }
                    }

                })
                return parentLayout
            }
        }
    }

    private fun buildInternal(parent: ViewGroup, containerId: Int) : View {
        // A caller-supplied id is reused; -1 gets a fresh generated id so the container cannot
        // clash with other views.
        arFragmentContainerId = if (containerId == -1) View.generateViewId() else containerId
        if (hasDirectInput) {
            //directInput is available, so the ZCFragment view need to be added at the time of view initial
            // load as the current fragment container helper is able to add the fragment inside the container
            val containerView =
                LayoutInflater.from(activity).inflate(R.layout.ar_viewer_default_container_layout, parent, false)
            val layoutParams = containerView.layoutParams?.apply {
                height = getViewerHeight()
            }
            containerView.layoutParams = layoutParams
            val fragmentContainer = containerView.findViewById<FrameLayout>(R.id.ar_fragment_place)
            // Renaming the inflated placeholder makes transactions on arFragmentContainerId land
            // in this FrameLayout.
            fragmentContainer.id = arFragmentContainerId
            // With both inputs, the combined fragment is added and later asks this helper for the
            // actual viewer fragments; with direct input only, the markerless viewer is built
            // immediately.
            val arFragment : ZCFragment = if(hasMarkerInput) ARMarkerAndDirectInputFragment() else getMarkerlessFragment()
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(arFragmentContainerId, arFragment)
            // The commit runs asynchronously after the view is returned, so the fragment attaches
            // later and the registered callback supplies its helper then.
            transaction.commitAllowingStateLoss()
            return containerView
        } else if (hasMarkerInput) {
            //For markeronly, mean having markerInput available, at initial, the container will show the scan button
            // in case of ar scan button clicks, then the ar fragment will be initialized and shown to user

            val markerOnlyContainer = LayoutInflater.from(activity).inflate(R.layout.ar_viewer_marker_only_layout, parent, false) as ViewSwitcher
            containerSwitcher = markerOnlyContainer
            val layoutParams = markerOnlyContainer.layoutParams?.apply {
                height = getViewerHeight()
            }
            markerOnlyContainer.layoutParams = layoutParams
            val themeColor = ZCBaseUtil.getThemeColor(activity)
            val cameraIcon = markerOnlyContainer.findViewById<TextView>(R.id.camera_icon)
            cameraIcon.setTextColor(themeColor)
            val scanBtn = markerOnlyContainer.findViewById<TextView>(R.id.scan_btn)
            scanBtn.setTextColor(themeColor)
            val via_themecolorDrawable = ZCBaseUtilKt.getGradientDrawable(Color.TRANSPARENT, Color.TRANSPARENT, activity.resources.getDimension(R.dimen.ar_markeronly_scan_button_cornerradius).toInt(), ZCBaseUtil.dp2px(1, activity), themeColor)
            val btnrippledrawable = ZCBaseUtilKt.getRoundedSelector(ContextCompat.getColor(activity, R.color.black_ripple_color), activity.resources.getDimension(R.dimen.ar_markeronly_scan_button_cornerradius).toInt(), via_themecolorDrawable)
            scanBtn.setBackground(btnrippledrawable)
            val fragmentContainer = markerOnlyContainer.findViewById<FrameLayout>(R.id.ar_fragment_place)
            fragmentContainer.id = arFragmentContainerId
            // The root page is notified first so other viewers can reset. Callbacks are registered
            // again because the earlier registration removes itself once any fragment in the
            // manager is destroyed. Then either a new marker-scan fragment is added or the hidden
            // one is shown, and the switcher moves to the fragment container.
            scanBtn.setOnClickListener {
                onARCameraTriggeredFromUserAction()
                registerFragmentListenerToAttachContainerHelper()
                val arViewerFragment = fragmentManager.findFragmentById(arFragmentContainerId)
                if (arViewerFragment == null) {
                    startMarkerScanFragment(viewerElement.markerInputs!!)
                } else {
                    // If some other fragment type occupies the container, nothing is shown, but
                    // the switcher still moves to child 1.
                    if (arViewerFragment is ARViewerFragment) {
                        val transaction = fragmentManager.beginTransaction()
                        transaction.show(arViewerFragment)
                        transaction.commitNowAllowingStateLoss()
                    }
                }
                markerOnlyContainer.displayedChild = 1
            }
            return markerOnlyContainer
        } else {
            // Reached when neither a direct model nor marker inputs exist; the error layout keeps
            // the same viewer height.
            val errorView = LayoutInflater.from(activity).inflate(R.layout.ar_no_input_error_layout, parent, false)
            val layoutParams = errorView.layoutParams?.apply {
                height = getViewerHeight()
            }
            errorView.layoutParams = layoutParams
            return errorView
        }
    }

    /**
     * Passes this viewer as the origin; onARCameraStarted below ignores calls whose origin is
     * itself.
     */
    private fun onARCameraTriggeredFromUserAction() {
        parentFragment?.let {
            val rootPageFragment = it.getRootPage(it)
            rootPageFragment?.onARCameraStarted(this)
        }
    }

    /**
     * The view is a broken-element icon that opens a tooltip on tap. With showGenericError true
     * the tooltip shows the generic error; with false it shows the unsupported message followed by
     * a clickable learn-more link.
     */
    private fun getARUnsupportedErrorView(showGenericError : Boolean) : View {
        val parentLayout = FrameLayout(activity)
        parentLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getViewerHeight())
        val errorImgView = ImageView(activity)
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        errorImgView.layoutParams = layoutParams
        errorImgView.setImageDrawable(ContextCompat.getDrawable(activity, com.zoho.creator.zml.android.R.drawable.ic_broken_element))
        errorImgView.setOnClickListener {
            val tooltip = Tooltip.create(activity)
            val errorMessage = if (showGenericError) {
                activity.getString(R.string.commonerror_erroroccured)
            } else {
                val message = SpannableStringBuilder(activity.getString(R.string.ar_message_unsupported))
                val hyperLinkText = SpannableString(" ${activity.getString(R.string.ui_label_learnmore)}")
                // The span starts at index 1 so the leading space joining the two texts is not
                // part of the link.
                hyperLinkText.setSpan(CustomClickableSpan(ZCBaseUtil.getThemeColor(activity), false, ErrorMessageSpanAction(tooltip, this)), 1, hyperLinkText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                message.append(hyperLinkText)
                message
            }
            tooltip.withMessage(errorMessage)
            tooltip.setMessageTypeface(TypefaceManager.getInstance().getTypeface(activity, ZCCustomTextStyle.NORMAL))
            tooltip.setTooltipElevation(ZCBaseUtil.dp2px(2f, activity))
            tooltip.maxXOffset = ZCBaseUtil.dp2px(10, activity)
            tooltip.setTooltipArrowMinOffsets(ZCBaseUtil.dp2px(8, activity),ZCBaseUtil.dp2px(8, activity))
            tooltip.show(errorImgView)
        }
        parentLayout.addView(errorImgView)
        return parentLayout
    }

    /**
     * replace discards whatever fragment the container holds; the commit is asynchronous.
     */
    private fun startMarkerScanFragment(marker : List<String>) {
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(arFragmentContainerId, getARMarkerScanFragment(marker))
        transaction.commitAllowingStateLoss()
    }

    private fun getARMarkerScanFragment(marker: List<String>) : ARViewerFragment {
        val inputData = ARViewerInputData(pageComponent)
        inputData.inputMarkerSetIds = marker
        val defaultConfig = ZCPageUtil.getARViewerDefaultConfig(ARViewerType.MARKER)
        // A scan started while the full-screen dialog is showing begins with embed state 1,
        // otherwise 0.
        defaultConfig.embedState = if (isFullScreenDialogShowing()) 1 else 0
        // qualifiedName is null only for local or anonymous classes, so the assertion holds for
        // this named class.
        val viewModelHelperClass = PageARViewModelHelper::class.qualifiedName!!
        val viewerDataProvider = ARViewerDataProvider(inputData, defaultConfig, viewModelHelperClass)
        return ARViewerFragment.getInstance(viewerDataProvider)
    }

    private fun isFullScreenDialogShowing(): Boolean {
        return currentFullScreenDialog != null
    }

    /**
     * The markerless viewer always starts embedded with cancel disabled; the marker-scan option is
     * enabled only when the caller passes hasMarkerInput as true.
     */
    private fun getMarkerlessARFragment(arModel : ARModel, isMarkerScanOptionAvailable : Boolean) : ARViewerFragment {
        val inputData = ARViewerInputData(pageComponent)
        inputData.inputARModel = arModel
        val defaultConfig = ZCPageUtil.getARViewerDefaultConfig(ARViewerType.MARKERLESS)
        defaultConfig.embedState = 0
        defaultConfig.isCancelActionEnabled = false
        defaultConfig.isMarkerScanOptionEnabled = isMarkerScanOptionAvailable
        val viewModelHelperClass = PageARViewModelHelper::class.qualifiedName!!
        val viewerDataProvider = ARViewerDataProvider(inputData, defaultConfig, viewModelHelperClass)
        return ARViewerFragment.getInstance(viewerDataProvider)

    }

    /**
     * Registered non-recursively, so only fragments added directly to this manager are seen, and
     * each handler ignores fragments outside the container id. Attach installs this object as the
     * container helper. View creation installs the mode-switch listener on markerless viewers. The
     * destroy handler unregisters this registration on the first destroyed fragment, whatever its
     * id.
     */
    private fun registerFragmentListenerToAttachContainerHelper() {
        fragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fragmentManager: FragmentManager, fragment: Fragment, context: Context) {
                if (fragment.id != arFragmentContainerId) {
                    return
                }
                if (fragment is ARViewerFragment) {
                    fragment.setContainerHelper(this@ARViewerBuilder)
                } else if (fragment is ARMarkerAndDirectInputFragment) {
                    fragment.fragmentConatainerHelper = this@ARViewerBuilder
                }
            }

            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f.id  != arFragmentContainerId) {
                    return
                }
                // Only markerless viewers report mode changes, so onPreARViewerModeSelect fires
                // for those alone.
                if (f is ARViewerFragment && f.getViewerType() == ARViewerType.MARKERLESS) {
                    f.modeSwitchListener = this@ARViewerBuilder
                }
            }

            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                super.onFragmentDestroyed(fm, f)
                fragmentManager.unregisterFragmentLifecycleCallbacks(this)
            }

        }, false)
    }

    /**
     * With both inputs, a cancel from the combined fragment returns it to direct input, and any
     * other cancel closes the dialog. With one input, an open dialog is closed and the method
     * returns; otherwise the marker-only view goes back to the scan button.
     */
    override fun onCancelButtonClicked() {
        if (hasDirectInput && hasMarkerInput) {
            //This action cancel call is available as marker, directInput and fullscreen mode available.
            //In full screen mode, clicking the cancel button will close the dialog. In such case we need to just change the embed state
            //other wise no need to update the state because, this we will handle inside the fragment which will be added as part of the fragment container helper
            //For directInput the callback was from marker ar scene view so action to be handled based on ino input fo markerar fragment
            val currentFragment = fragmentManager.findFragmentById(arFragmentContainerId)
            if (currentFragment is ARMarkerAndDirectInputFragment) {
                currentFragment.switchToDirectInput()
            } else {
                //Action cancel callback from fullscreen dialog fragment
                currentFullScreenDialog?.let {
                    // The flag is set before dismiss so the reattach callback sees the cancel.
                    isCancelledAction = true
                    it.dismiss()
                }
            }
        } else {
            currentFullScreenDialog?.let {
                isCancelledAction = true
                it.dismiss()
                return;
            }
            hideOrRemoveMarkerScanFragment()
        }
    }

    /**
     * Acts as a toggle: an open dialog is dismissed, otherwise a new dialog for the same container
     * id is created, given state callbacks and shown. Clicks before the view is built are ignored.
     */
    override fun onActionButtonClicked(arModel: ARModel) {
        if (arFragmentContainerId == -1) {
            return
        }
        currentFullScreenDialog?.let {
            it.dismiss()
        } ?: run {
            val newDialogFragment = ARViewerDialogFragment.getInstance(arFragmentContainerId)
            newDialogFragment.childFragmentStateListener = (object : ARViewerDialogFragment.ChildFragmentStateListener {
                override fun onChildFragmentAdded() {

                }

                // The embed state is set to 1 before the viewer moves into the dialog and back to
                // 0 before it returns to the embedded container.
                override fun onPreChildFragmentAdd() {
                    updateExpandCollapseState(1)
                }

                override fun onPreChildFragmentReAttachedToOldParent() {
                    updateExpandCollapseState(0)
                }

                // For marker-only viewers, a cancelled dialog returns to the scan button, while a
                // plain collapse keeps child 1 so the viewer stays visible inline.
                override fun onChildFragmentReAttachedToOldParent() {
                    //dialog dismiss op, we need to pause the ar scene view if only marker input available
                    if (!hasDirectInput) {
                        if (isCancelledAction) {
                            hideOrRemoveMarkerScanFragment()
                        } else {
                            containerSwitcher?.let {
                                it.displayedChild = 1
                            }
                        }
                    }
                }

                // Clearing the reference lets the next action click open a new dialog, and new
                // fragments report the embedded state.
                override fun onDialogDismiss() {
                    currentFullScreenDialog = null
                }

            })
            // Reset so a cancel from an earlier dialog does not affect how this one closes.
            isCancelledAction = false
            newDialogFragment.show(fragmentManager, "AR-ExpandedViewer")
            currentFullScreenDialog = newDialogFragment
        }
    }

    /**
     * If the container holds the combined fragment, its current inner AR fragment is updated
     * instead. If that inner fragment is null, the combined fragment is not an ARViewerFragment,
     * so nothing changes.
     */
    private fun updateExpandCollapseState(newState : Int) {
        var currentFragment = fragmentManager.findFragmentById(arFragmentContainerId)
        if (currentFragment is ARMarkerAndDirectInputFragment) {
            val currentARFragment = currentFragment.getCurrentARFragment()
            if (currentARFragment != null) {
                currentFragment = currentARFragment
            }
        }
        if (currentFragment is ARViewerFragment) {
            currentFragment.updateEmbedState(newState)
        }
    }

    /**
     * Applies only to the marker-only layout and does nothing if the scan button is already shown.
     * After a detected marker the fragment is removed, so the next scan click finds no fragment
     * and creates a fresh one. Otherwise it is only hidden, and the click shows it again.
     */
    private fun hideOrRemoveMarkerScanFragment() {
        if (hasMarkerInput && !hasDirectInput) {
            if (containerSwitcher?.displayedChild == 0) {
                return
            }
            containerSwitcher?.displayedChild = 0
            val currentFragment = fragmentManager.findFragmentById(arFragmentContainerId)
            if (currentFragment != null) {
                val transaction = fragmentManager.beginTransaction()
                if (isMarkerDetected) {
                    isMarkerDetected = false
                    transaction.remove(currentFragment)
                } else {
                    transaction.hide(currentFragment)
                }
                // Committing now makes the following findFragmentById calls see the removal or
                // hide at once.
                transaction.commitNowAllowingStateLoss()
            }
        }
    }

    /**
     * Acts only when both inputs exist and the combined fragment is in the container: the page is
     * notified, then the scan start is posted to the main looper.
     */
    override fun onSecondaryActionButtonClicked() {
        if (hasDirectInput && hasMarkerInput) {
            val currentFragment = fragmentManager.findFragmentById(arFragmentContainerId)
            if (currentFragment is ARMarkerAndDirectInputFragment) {
                onARCameraTriggeredFromUserAction()
                // Start the marker scan on a later pass of the main loop
                Handler(Looper.getMainLooper()).post(Runnable {
                    currentFragment.startMarkerScanFragment()
                })
            }
        }
    }

    override fun onMarkerDetectionStateUpdated(markerDetected: Boolean) {
        isMarkerDetected = markerDetected
    }

    /**
     * The ARModel is built from the direct input's fields. The camera position is copied into a
     * Vector3D only when present; otherwise none is set.
     */
    private fun getMarkerlessFragmentInternal(directInput : ARDirectInput, isMarkerScanOptionAvailable: Boolean) : ARViewerFragment {
        val inputModel = ARModel(directInput.modelName, directInput.modelId, directInput.modelFileKey, directInput.modelFileUrl, directInput.thumbnailFileKey, false)
        val markerInitialPosition = directInput.cameraPosition
        if (markerInitialPosition != null) {
            inputModel.setCameraPosition(Vector3D(markerInitialPosition.x, markerInitialPosition.y, markerInitialPosition.z))
        }
        return getMarkerlessARFragment(inputModel, isMarkerScanOptionAvailable)
    }

    /**
     * Throws when no direct input exists, so callers are expected to check hasDirectInput first.
     */
    override fun getMarkerlessFragment(): ARViewerFragment {
        // check if directInput is available, if so we can get the fragment
        if (hasDirectInput) {
            return getMarkerlessFragmentInternal(viewerElement.directInput!!, hasMarkerInput)
        } else {
            throw RuntimeException("DirectInput expected to create markerless ar fragment")
        }
    }

    /**
     * Throws unless marker inputs exist; the returned fragment's embed state follows whether the
     * dialog is showing.
     */
    override fun getMarkerScanFragment(): ARViewerFragment {
        if (hasMarkerInput) {
            return getARMarkerScanFragment(viewerElement.markerInputs!!)
        }
        throw RuntimeException("Marker input expected to create marker scan ar fragment")
    }

    /**
     * The embed state is 1 while the full-screen dialog is showing, otherwise 0.
     */
    override fun updateExpandedCollapsedState(arViewerFragment: ARViewerFragment) {
        if (isFullScreenDialogShowing()) {
            arViewerFragment.updateEmbedState(1)
        } else {
            arViewerFragment.updateEmbedState(0)
        }
    }

    override fun hasDirectInput(): Boolean {
        return hasDirectInput
    }

    override fun hasMarkerInput(): Boolean {
        return hasMarkerInput
    }

    /**
     * For viewers without direct input this reuses the scan button's click path; without a
     * switcher, or with direct input, nothing happens.
     */
    override fun startMarkerScan() {
        if (!hasDirectInput) {
            val scanbtn = containerSwitcher?.findViewById<View?>(R.id.scan_btn)
            scanbtn?.callOnClick()
        }
    }

    /**
     * Notifications from this viewer itself, or arriving after the page fragment has lost its
     * host, are ignored. With direct input, a markerless viewer goes back to OBJECT mode and a
     * combined fragment resets. With marker inputs only, the cancel path dismisses the dialog or
     * returns to the scan button.
     */
    override fun onARCameraStarted(originViewer: ARViewerInterface) {
        //Need to check only if the callback from different ar viewer wrapper object.
        if (originViewer == this || parentFragment?.host == null) {
            return
        }
        if (hasDirectInput) {
            //Only need to reset the state incase of markerInput available (current opened ar state is markerless one)
            val arFragment = fragmentManager.findFragmentById(arFragmentContainerId)
            if (arFragment is ARViewerFragment) {
                arFragment.setViewerMode(ARViewerMode.OBJECT)
            } else if (arFragment is ARMarkerAndDirectInputFragment) {
                arFragment.resetToDefaultState()
            }
        } else if (hasMarkerInput) {
            //No directInput so, reset the ui that shows the scan button
            onCancelButtonClicked()
        }
    }

    /**
     * Null until buildInternal has produced a view, and it stays null when build returned an
     * unsupported-error view.
     */
    override fun getARContentView(): View? {
        return contentView
    }

    /**
     * Returns false once the page fragment has no host. With direct input, the answer is true only
     * for a visible viewer in AR mode, or comes from the combined fragment's own check. Otherwise
     * it is true only while the switcher shows child 1, and false when no switcher exists.
     */
    override fun isBeingInteracted(): Boolean {
        if (parentFragment?.host == null) {
            return false
        }
        if (hasDirectInput) {
            val arFragment = fragmentManager.findFragmentById(arFragmentContainerId)
            if (arFragment != null && !arFragment.isHidden) {
                if (arFragment is ARViewerFragment) {
                    return arFragment.getCurrentMode() == ARViewerMode.AR
                } else if (arFragment is ARMarkerAndDirectInputFragment) {
                    return arFragment.isBeingInteracted()
                }
            }
        } else {
            //means it  is marker only scenario of ar viewer, which intially start as scan button view, on scn button click it
            // shows the ar viewer
            return containerSwitcher?.run { if (displayedChild == 1) true else false } ?: false
        }
        return false
    }

    /**
     * Only selecting AR mode notifies the page, so other mode changes leave other viewers alone.
     */
    override fun onPreARViewerModeSelect(newMode: ARViewerMode) {
        if (newMode == ARViewerMode.AR) {
            onARCameraTriggeredFromUserAction()
        }
    }

    override fun onARViewerModeSelected(newMode: ARViewerMode) {
    }

    /**
     * Removes only the viewer or combined fragment from this container, synchronously; any other
     * fragment type there is left in place.
     */
    override fun onCleared() {
        //Clear the added ar related fragment
        val currentFragment = fragmentManager.findFragmentById(arFragmentContainerId)
        if (currentFragment is ARViewerFragment || currentFragment is ARMarkerAndDirectInputFragment) {
            val transaction = fragmentManager.beginTransaction()
            transaction.remove(currentFragment!!)
            transaction.commitNowAllowingStateLoss()
        }
    }

    /**
     * This object serves as the container helper for fragments that ask for one.
     */
    override fun getARFragmentContainerHelper(): ARViewerFragmentContainerHelper {
        return this
    }


}
