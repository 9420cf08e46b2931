/*
 * Presents a full-height bottom sheet that lists the current environment's demo users, grouped by
 * user type, and switches to the one the user taps. The view model comes in through the secondary
 * constructor, and zcApp is read from it. When the system recreates the sheet through the
 * no-argument constructor, neither is set, so onCreate dismisses it. onViewCreated builds
 * DemoUserListAdapter from getGroupedUsers and the current demo user. A tap calls changeUser on
 * the view model and then dismisses the sheet.
 */
package com.zoho.creator.ui.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCDemoUser
import com.zoho.creator.framework.model.ZCDemoUserType
import com.zoho.creator.ui.base.viewmodel.ZCAppViewModel

class EnvironmentUserSwitchBottomSheetFragment() : BottomSheetDialogFragment() {
    /**
     * Set only by the secondary constructor; the no-argument constructor leaves it unset.
     */
    private lateinit var viewModel: ZCAppViewModel
    private lateinit var mContext:Context
    private lateinit var zcApp: ZCApplication

    constructor(viewModel: ZCAppViewModel) : this() {
        this.viewModel = viewModel
        zcApp = viewModel.zcApp
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme)
        // Stored here because getUserTypeString reads it during onViewCreated, which runs after
        // onCreate.
        mContext = requireContext();
        // Recreated by the system without its view model: closes, and the user row opens it again.
        if (!::viewModel.isInitialized) {
            dismissAllowingStateLoss()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return LayoutInflater.from(context).inflate(R.layout.environment_configure_demo_user_switch_layout, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val closeView = view.findViewById<View>(R.id.env_configure_demo_user_switch_layout_close_view);
        var demoUsersRecyclerView = view.findViewById<CustomRecyclerView>(R.id.env_configure_demo_user_switch_layout_recyclerview)

        demoUsersRecyclerView.setLayoutManager(LinearLayoutManager(context,
            RecyclerView.VERTICAL, false))

        // Needs a selected demo user and a user list for the current environment, because both are
        // read with !!. The layout only shows the tappable user name when a current demo user
        // exists.
        var demoUserListAdapter = DemoUserListAdapter(
            context!!,
            getGroupedUsers(),
            zcApp.currentDemoUser!!
        )


        demoUserListAdapter.setMItemClickListener(object:DemoUserListAdapter.OnItemClickListener{
            override fun onItemClick(demoUser: ZCDemoUser) {
                viewModel.changeUser(demoUser);
                dismiss();
            }

        });

        demoUsersRecyclerView.setAdapter(demoUserListAdapter);

        closeView.setOnClickListener {
            dismiss();
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Expand the bottom sheet to full height once shown
        dialog.setOnShowListener {
            // The listener runs on every show, so the full height is applied again each time the
            // dialog appears.
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheet)
            val layoutParams = bottomSheet.layoutParams
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            bottomSheet.layoutParams = layoutParams
        }
        return dialog;
    }

    /**
     * Buckets users by ZCDemoUserType in the order the enum declares the types. Users keep their
     * list order inside a bucket, and types with no users are dropped. Example: users A (USER), B
     * (PORTAL_USER) and C (USER) give a user-label group with A and C and a portal-user-label
     * group with B.
     */
    private fun getGroupedUsers(): List<Group<List<ZCDemoUser>>> {
        val currentEnvDemoUsers: List<ZCDemoUser> = zcApp.envdemoUsersListMap.get(zcApp.currentEnvironment)!!
        val groupedUsers: MutableList<Group<List<ZCDemoUser>>> = ArrayList<Group<List<ZCDemoUser>>>()

        for (userType in ZCDemoUserType.values()){
            val subUserList: MutableList<ZCDemoUser> = ArrayList<ZCDemoUser>()
            for (demoUser in currentEnvDemoUsers){
                if (userType == demoUser.userType) {
                    subUserList.add(demoUser)
                }
            }
            if (!subUserList.isEmpty()){
                groupedUsers.add(Group(getUserTypeString(userType), subUserList))
            }
        }
        return groupedUsers
    }

    /**
     * The when has no else branch, so any new enum constant needs a heading here.
     */
    private fun getUserTypeString(demoUserType: ZCDemoUserType): String{
        return when(demoUserType){
            ZCDemoUserType.USER -> mContext.resources.getString(R.string.ui_label_user);
            ZCDemoUserType.PORTAL_USER -> mContext.resources.getString(R.string.ui_label_portaluser);
        }
    }
}
