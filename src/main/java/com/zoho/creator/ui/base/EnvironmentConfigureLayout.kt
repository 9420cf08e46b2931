/*
 * Shows a banner with the app's current non-production environment and its selected demo user, and
 * lets the user pick another demo user. The view hides itself during inflation, picks up its child
 * views by id as they are added, and stays hidden until setViewModel supplies a ZCAppViewModel.
 * From then on configureLayout redraws the banner from zcApp each time the view model reports a
 * finished demo-user fetch or a user change, and hides the banner in production. Tapping the user
 * name opens EnvironmentUserSwitchBottomSheetFragment with the same view model.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.viewmodel.ZCAppViewModel

class EnvironmentConfigureLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {

    private var envNameTextView:ZCCustomTextView?=null;
    private var zcApp: ZCApplication? = null
    private var userNameTextView:ZCCustomTextView?=null;
    private var userListFetchProgressBar: CustomProgressBar?=null;
    private var viewModel:ZCAppViewModel?=null;
    /**
     * Records whether the layout XML made the view visible. The view is hidden until setViewModel
     * runs, and is then shown again only if this is true.
     */
    private var isShowingDuringInflate = false

    init {
        isShowingDuringInflate = visibility == View.VISIBLE
        // Layout editor previews keep the view visible, since no view model is ever set there.
        if (isShowingDuringInflate && !isInEditMode) {
            visibility = View.GONE
        }
        val typedArray:  TypedArray = context.obtainStyledAttributes(attrs, R.styleable.EnvironmentConfigureLayout)
        // Falls back to 0 when the attribute is not set. The helper receives it together with the
        // background color from the XML.
        val environmentConfigureLayoutDarkModeTintColor = typedArray.getColor(
            R.styleable.EnvironmentConfigureLayout_dark_mode_bg_tint_color, 0)
        val backGroundDrawable = background
        // Only a plain color background is replaced. Any other drawable is left as it is.
        if(backGroundDrawable is ColorDrawable){
            val requiredColorDrawable = ZCBaseUtilKt.getColorDrawableWithDarkModeSupportUsingColorInt(backGroundDrawable.getColor(), environmentConfigureLayoutDarkModeTintColor);
            background = requiredColorDrawable
        }
        typedArray.recycle()
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if(isInEditMode){
            return;
        }
        // Children are matched by id as inflation adds them. Each cast assumes the layout gives
        // that id the matching view type.
        if(child.id == R.id.environment_configure_layout_env_info){
            envNameTextView = child as ZCCustomTextView;
        }
        else if(child.id == R.id.environment_configure_layout_user_info){
            userNameTextView = child as ZCCustomTextView;
            val dropDownDrawable = FontIconDrawable(getContext(), resources.getString(R.string.icon_dropdown_small),24, Color.WHITE)
            userNameTextView?.setCompoundDrawablesWithIntrinsicBounds(null, null, dropDownDrawable, null)
            userNameTextView?.compoundDrawablePadding = ZCBaseUtil.dp2px(7, getContext())
            // setViewModel must have run before this tap, because the view model is read with !!.
            // The context must also be an AppCompatActivity.
            userNameTextView?.setOnClickListener {
                val fragment: DialogFragment = EnvironmentUserSwitchBottomSheetFragment(viewModel!!)
                fragment.show((getContext() as AppCompatActivity).supportFragmentManager, "MY_TAG")
            }

        }
        else if(child.id == R.id.environment_configure_layout_user_fetch_loader){
            userListFetchProgressBar = child as CustomProgressBar;
            userListFetchProgressBar?.setCustomColor(true);
            userListFetchProgressBar?.setProgressColor(Color.WHITE);
        }
    }

    /**
     * Call this once after inflation, because until then the view stays hidden. Both observers are
     * tied to lifecycleOwner.
     */
    public fun setViewModel(lifecycleOwner: LifecycleOwner, viewModel:ZCAppViewModel){
        this.viewModel = viewModel;
        zcApp = viewModel.zcApp;

        if(isShowingDuringInflate){
            visibility = View.VISIBLE
        }
        configureLayout();

        viewModel.demoUserListFetchNotifier.observe(lifecycleOwner, Observer<Resource<Boolean>> { resource ->
            if (resource.status === ResourceStatus.LOADING) {
                userListFetchProgressBar?.setVisibility(View.VISIBLE)
            } else {
                userListFetchProgressBar?.setVisibility(View.GONE)
            }
            if (resource.status === ResourceStatus.SUCCESS) {
                configureLayout();
            }
        })

        viewModel.demoUserChangeRefreshNotifier.observe(lifecycleOwner, Observer {
            configureLayout();
        })

    }


    /**
     * Redraws from zcApp's current state. It can write currentDemoUser and start a user fetch, so
     * it runs again after each fetch and each user change.
     */
    private fun configureLayout(){
        if(zcApp == null){
            visibility = View.GONE;
            return;
        }

        val currentEnvironment:ZCEnvironment = zcApp!!.currentEnvironment

        if(currentEnvironment == ZCEnvironment.PRODUCTION){
            visibility = View.GONE;
            return;
        }

        // Without a selected demo user, pick an admin from the environment's user list
        if(zcApp!!.currentDemoUser == null){
            if(zcApp!!.envdemoUsersListMap.containsKey(currentEnvironment)){
                val currentEnvironmentDemoUsers = zcApp!!.envdemoUsersListMap.get(currentEnvironment);
                if(currentEnvironmentDemoUsers != null){
                    // There is no break, so with several admins the last one in list order is
                    // chosen. If no user is an admin, currentDemoUser stays null.
                    for(demoUser in currentEnvironmentDemoUsers){
                        if(demoUser.isAdmin){
                            zcApp!!.currentDemoUser = demoUser;
                        }
                    }

                }
            }
        }

        envNameTextView?.text = getEnvironmentDisplayName(currentEnvironment);
        userNameTextView?.text = if(zcApp!!.currentDemoUser?.name != null) zcApp!!.currentDemoUser!!.name  else "";

        // A fetch starts only when the environment has no list entry yet. If the list exists but
        // holds no admin, the name stays hidden and nothing is fetched again.
        if(zcApp!!.currentDemoUser == null){
            userNameTextView?.visibility = View.GONE;
            if(!zcApp!!.envdemoUsersListMap.containsKey(zcApp!!.currentEnvironment)){
                viewModel?.fetchDemoUserList();
            }
        }
        else{
            userNameTextView?.visibility = View.VISIBLE;
        }

    }

    private fun getEnvironmentDisplayName(environment: ZCEnvironment):String {
        return when (environment) {

            ZCEnvironment.DEVELOPMENT -> resources.getString(R.string.ui_label_environment_development)
            ZCEnvironment.STAGE -> resources.getString(R.string.ui_label_environment_stage)
            ZCEnvironment.PRODUCTION -> resources.getString(R.string.ui_label_environment_production)
        }
    }

    /**
     * Returns null until the user info child has been added.
     */
    public fun getUserNameTextView():View?{
        return userNameTextView;
    }

}
