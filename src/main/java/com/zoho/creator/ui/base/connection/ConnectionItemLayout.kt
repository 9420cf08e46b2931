/*
 * Renders one connection as a card: a header with logo, name and optional tag, a collapsible info
 * section listing its components, and a footer that shows the auth status or an authorize action.
 * setConnection binds a ZCConnection and collapses the card. Tapping the header either toggles the
 * info section, once components are loaded and their row is built, or asks the InteractionListener
 * to fetch them while a spinner replaces the indicator in the header's ViewSwitcher. Results come
 * back through the ConnectionDataUpdateListener callbacks, which stop the spinner and build and
 * expand the components row, or refresh the footer after authorization. setConnection must run
 * before any click or callback, because the connection field is lateinit.
 */
package com.zoho.creator.ui.base.connection

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.utils.ZCDataFetchState
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ShowMoreTextView
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCCustomTypeFaceSpan
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.ZCBaseUtilKt.getGlideRequestManager
import com.zoho.creator.ui.base.ZCBaseUtilKt.getRoundedSelector

/**
 * themeTextColor tints the authorize label, the spinner and the show-more label;
 * interactionListener receives fetch, authorize and show-all requests, and the fetch and authorize
 * requests also receive this view so results can be reported back to it.
 */
class ConnectionItemLayout(context: Context, private val themeTextColor: Int, private val interactionListener: InteractionListener) : LinearLayout(context), ConnectionDataUpdateListener {

    /**
     * Glide reads this only when updateUI runs, so it must be set before setConnection to act as
     * the error image for that binding.
     */
    var defaultLogoDrawable: Drawable? = null

    private lateinit var connection: ZCConnection
    /**
     * Tracks whether a LayoutTransition is installed, so setAnimateExpandCollapse can skip a call
     * that would not change anything.
     */
    private var animateExapandCollapse = false
    /**
     * True once the components row for the current connection has been built; a header click
     * toggles the section only when this flag is set and the data is fetched. setConnection resets
     * it.
     */
    private var isComponentsListUIContructed = false

    private var serviceNameHeader: View
    private val logoImageView: ImageView
    private val serviceNameTextView: ZCCustomTextView
    private val tagTextView: ZCCustomTextView
    private var serviceInfoLayout: ViewGroup
    private val serviceInfoViewSwitcher: ViewSwitcher
    private val authStatusTextview: ZCCustomTextView

    private val mContext: Context

    init {
        mContext = context
        orientation = VERTICAL
        background = ContextCompat.getDrawable(mContext, R.drawable.connections_item_bg)
        // The padding equals the border width, so the inflated children sit inside the
        // background's border.
        val padding = resources.getDimension(R.dimen.connections_item_border_width).toInt()
        setPadding(padding, padding, padding, padding)

        LayoutInflater.from(context).inflate(R.layout.connections_item_layout, this, true)

        serviceNameHeader = findViewById(R.id.servicename_header_layout)
        logoImageView =  findViewById(R.id.service_logo_imageview)
        serviceNameTextView = findViewById(R.id.service_name_textview)
        tagTextView = findViewById(R.id.tag_textview)
        serviceInfoLayout = findViewById(R.id.service_info_layout)
        serviceInfoViewSwitcher = findViewById(R.id.service_info_viewswitcher)
        authStatusTextview =  findViewById(R.id.auth_status_textview)

        // The info section starts hidden and fully transparent, so the first expand fades it in
        // from zero.
        serviceInfoLayout.visibility = GONE
        serviceInfoLayout.alpha = 0f

        val headerCornerRadius = mContext.resources.getDimension(R.dimen.connections_item_corner_radius)
        // The first four radii are nonzero and the last four are zero, the reverse of the footer
        // selector's array.
        serviceNameHeader.background = getRoundedSelector(ContextCompat.getColor(mContext, R.color.connections_item_ripple_color), floatArrayOf(headerCornerRadius, headerCornerRadius, headerCornerRadius, headerCornerRadius, 0f, 0f, 0f, 0f), null)
        serviceNameHeader.setOnClickListener {
            onServiceNameHeaderClicked()
        }
    }

    /**
     * Rebinding removes any components row left over from the previous connection, hides the info
     * section without animation and resets the indicator's rotation before it refreshes the header
     * and footer.
     */
    fun setConnection(connection: ZCConnection) {
        this.connection = connection
        isComponentsListUIContructed = false
        serviceInfoLayout.findViewById<View>(R.id.connections_service_info_components)?.let { serviceInfoLayout.removeView(it) }
        serviceInfoLayout.visibility = GONE
        serviceInfoLayout.alpha = 0f
        // Child 0 of the switcher is the expand indicator, which is rotated to -180 while the
        // section is open; child 1 shows the loading spinner.
        serviceInfoViewSwitcher.getChildAt(0).rotation = 0f
        updateUI()
    }

    /**
     * When enabled, only the CHANGE_APPEARING and CHANGE_DISAPPEARING transitions stay active, so
     * siblings shift over 250 ms with no start delay on collapse, while the section's own fade is
     * handled by toggleVisibilityWithExpandCollapseAnimation. Disabling removes the transition.
     */
    fun setAnimateExpandCollapse(animateExapandCollapse: Boolean) {
        if(animateExapandCollapse == this.animateExapandCollapse) {
            return
        }
        this.animateExapandCollapse = animateExapandCollapse

        layoutTransition = if(animateExapandCollapse) {
            val layoutTransition = LayoutTransition()
            layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING)
            layoutTransition.disableTransitionType(LayoutTransition.APPEARING)
            layoutTransition.disableTransitionType(LayoutTransition.CHANGING)
            layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0)
            layoutTransition.setDuration(250)
            layoutTransition
        }
        else{
            null
        }
    }

    private fun updateUI() {
        val glideRequestManager = com.zoho.creator.ui.base.ZCBaseUtilKt.getGlideRequestManager(mContext)
        glideRequestManager.load(connection.serviceLogoUrl)
                .error(defaultLogoDrawable)
                .centerInside()
                .into(logoImageView)

        serviceNameTextView.text = connection.serviceDisplayName

        // Type 1 shows the tag, and every other type hides it.
        if(connection.type == 1) {
            tagTextView.visibility = View.VISIBLE
        }
        else {
            tagTextView.visibility = View.GONE
        }

        updateConnectionStatusUI()
    }

    /**
     * There are three footer states: connected shows a disabled status label; not connected and
     * not allowed shows the reason, or empty text if the reason is null, in the error colour;
     * otherwise a clickable authorize label with a ripple is shown. Disabling the label in the
     * first two states keeps a listener attached by an earlier binding from firing.
     */
    private fun updateConnectionStatusUI() {
        if(connection.isConnected) {
            authStatusTextview.text = mContext.getString(R.string.connections_status_connected)
            authStatusTextview.isEnabled = false
            authStatusTextview.setTextColor(ContextCompat.getColor(mContext, R.color.connections_item_status_textcolor))
        }
        else{
            if(!connection.isAuthorizationAllowed) {
                val reason = connection.authorizationNotAllowedReason
                authStatusTextview.text = reason ?: ""
                authStatusTextview.isEnabled = false
                authStatusTextview.setTextColor(ContextCompat.getColor(mContext, R.color.connections_item_error_textcolor))
            }
            else {
                authStatusTextview.text = mContext.getString(R.string.connections_label_authorizeconnection)
                authStatusTextview.isEnabled = true
                val footerCornerRadius = mContext.resources.getDimension(R.dimen.connections_item_corner_radius)
                authStatusTextview.background = getRoundedSelector(ContextCompat.getColor(mContext, R.color.connections_item_ripple_color), floatArrayOf(0f, 0f, 0f, 0f, footerCornerRadius, footerCornerRadius, footerCornerRadius, footerCornerRadius), null)
                authStatusTextview.setOnClickListener {
                    // The view passes itself so the listener can call onConnectionAuthorized on
                    // it.
                    interactionListener.onAuthorizeConnectionClicked(connection, this)
                }
                authStatusTextview.setTextColor(themeTextColor)
            }
        }
    }

    private fun onServiceNameHeaderClicked() {
        // A click toggles the section only when the data is fetched and the row is built. It
        // starts a fetch only when nothing has been fetched yet and the network is up, and a toast
        // appears when the network is down. In any other case the click does nothing.
        if(connection.componentsDataFetchState == ZCDataFetchState.DATA_FETCHED && isComponentsListUIContructed) {

            // Make sure the indicator, not the spinner, is showing before it is rotated.
            if(serviceInfoViewSwitcher.displayedChild != 0) {
                serviceInfoViewSwitcher.displayedChild = 0
            }

            val indicatorView = serviceInfoViewSwitcher.getChildAt(0)
            toggleVisibilityWithExpandCollapseAnimation(serviceInfoLayout, indicatorView)
        }
        else if(connection.componentsDataFetchState == ZCDataFetchState.NOT_FETCHED && isNetworkAvailable(true)) {
            interactionListener.fetchComponentsForConnection(connection, this)
            val loadingView = serviceInfoViewSwitcher.getChildAt(1)
            val bgDrawable = loadingView.background
            // The spinner drawable is created once and kept as the loading view's background, so
            // later fetches restart it instead of allocating another one.
            if(bgDrawable is CircularProgressDrawable) {
                if(!bgDrawable.isRunning) {
                    bgDrawable.start()
                }
            }
            else{
                val progressDrawable = CircularProgressDrawable(mContext)
                progressDrawable.strokeWidth = mContext.resources.getDimension(R.dimen.connections_serviceinfo_loader_width)
                progressDrawable.setColorSchemeColors(themeTextColor)
                loadingView.background = progressDrawable
                progressDrawable.start()
            }
            serviceInfoViewSwitcher.displayedChild = 1
        }
    }

    /**
     * Collapsing fades alpha from its current value to 0 over 125 ms and rotates the indicator
     * back to 0. Expanding makes the view visible at alpha 0 and fades it to 1 over 200 ms,
     * starting after 225 ms, which is when the indicator's 225 ms rotation to -180 ends. With
     * animateIndicator false, the rotation is set at once.
     */
    private fun toggleVisibilityWithExpandCollapseAnimation(contentView: View , indicatorView: View, animateIndicator: Boolean = true) {

        if(contentView.visibility == VISIBLE) {
            val hideAnimator =  ObjectAnimator.ofFloat(contentView, View.ALPHA, contentView.alpha, 0f)
            hideAnimator.duration = 125
            // Hides the content once the fade-out has finished
            hideAnimator.addListener(object : AnimatorListenerAdapter() {
                private var wasCanceled = false

                override fun onAnimationCancel(animation: Animator) {
                    wasCanceled = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (wasCanceled) return
                    contentView.visibility = GONE
                }
            })
            hideAnimator.start()
            if(animateIndicator) {
                indicatorView.animate().rotation(0f).setDuration(225).start()
            }
            else{
                indicatorView.rotation = 0f
            }
        }
        else {
            contentView.alpha = 0f
            contentView.visibility = VISIBLE
            contentView.animate().alpha(1f).setStartDelay(225).setDuration(200).start()
            if(animateIndicator) {
                indicatorView.animate().rotation(-180f).setDuration(225).start()
            }
            else{
                indicatorView.rotation = -180f
            }
        }
    }

    /**
     * The no-network toast appears only when showToast is true and the check fails.
     */
    private fun isNetworkAvailable(showToast: Boolean): Boolean {
        val hasNetwork = ZCBaseUtil.isNetworkAvailable(mContext)
        if(!hasNetwork && showToast) {
            ZCToast.makeText(mContext, R.string.commonerror_nonetwork, Toast.LENGTH_SHORT).show()
        }
        return hasNetwork
    }

    /**
     * Every completion stops the spinner and brings back the indicator. The components row is
     * built and expanded only when the state is DATA_FETCHED; otherwise the section stays as it
     * was.
     */
    override fun onComponentsDataRequestCompleted() {
        if(serviceInfoViewSwitcher.displayedChild != 0) {
            val bgDrawable = serviceInfoViewSwitcher.getChildAt(1).background
            if (bgDrawable is CircularProgressDrawable) {
                bgDrawable.stop()
            }
            serviceInfoViewSwitcher.displayedChild = 0
        }

        if (connection.componentsDataFetchState == ZCDataFetchState.DATA_FETCHED) {

            // For example, components [Mail, Sheet] give "Mail, Sheet", while a null list, or one
            // that joins to blank text such as an empty list, falls back to the no-components
            // message.
            val componentsNamesStr = connection.components?.joinToString(", ")

            val displayString = if(componentsNamesStr != null && !componentsNamesStr.isBlank()) {
                componentsNamesStr
            }
            else {
                mContext.getString(R.string.connections_message_nocomponents)
            }

            val layoutId = R.id.connections_service_info_components
            // An existing row under this id is reused; otherwise one is inflated without being
            // attached, so it can be configured before it is added.
            val servInfoItemLayout = serviceInfoLayout.findViewById<View>(layoutId) ?: LayoutInflater.from(mContext).inflate(R.layout.connections_service_info_item_layout, serviceInfoLayout, false)

            val titleTextview = servInfoItemLayout.findViewById<ZCCustomTextView>(R.id.service_info_item_title)
            titleTextview.text = mContext.getString(R.string.connections_label_components)

            val valueTextView = servInfoItemLayout.findViewById<ShowMoreTextView>(R.id.service_info_item_value)
            valueTextView.showMoreLabelColor = themeTextColor
            val typeface = TypefaceManager.getInstance().getTypeface(valueTextView.context, ZCCustomTextStyle.SEMI_BOLD)
            valueTextView.customSpanForActionLabel = ZCCustomTypeFaceSpan("", typeface)
            valueTextView.showMoreSpanClickListner = object : ShowMoreTextView.ShowMoreSpanClickListner {
                override fun onSpanClicked(view: View): Boolean {
                    interactionListener.showAllComponentsInConnection(connection)
                    return true
                }
            }
            valueTextView.text = displayString

            // Setting the id is what lets setConnection and later completions find and reuse or
            // remove this row.
            servInfoItemLayout.id = layoutId

            isComponentsListUIContructed = true

            // A reused row already has a parent, so only a newly inflated row is added, which
            // prevents a second copy.
            if (servInfoItemLayout.parent == null) {
                serviceInfoLayout.addView(servInfoItemLayout)
            }

            val indicatorView = serviceInfoViewSwitcher.getChildAt(0)
            // The indicator is set without animation here. Starting from the collapsed state left
            // by setConnection, this toggle expands the section.
            toggleVisibilityWithExpandCollapseAnimation(serviceInfoLayout, indicatorView, false)
        }
    }
    /**
     * Only the footer is refreshed here; the header and info section are left as they are.
     */
    override fun onConnectionAuthorized() {
        updateConnectionStatusUI()
    }

    /**
     * Calling this before setConnection throws, because the field is lateinit.
     */
    override fun getConnection(): ZCConnection = connection

    companion object

}
