/*
 * Shows demo users in titled sections so that one can be picked as the current user. The group
 * list gives the section count, and each group's items give the row count for that section.
 * Headers are plain text views built in code. Rows are inflated from a layout, and their child
 * views are looked up once when the holder is made and then kept on it. The current user's row
 * shows a checked radio button, and a tap on any other row goes to the listener set through
 * setMItemClickListener.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.framework.model.ZCDemoUser
import com.zoho.creator.framework.model.ZCDemoUserIdNamePair
import com.zoho.creator.framework.utils.ZOHOCreator

/**
 * demoUsers holds one group per section: the group's title is the header text and its items are
 * the rows. The section and position indexes below are read straight from these lists, so an
 * out-of-range value throws.
 */
class DemoUserListAdapter(
    private val context: Context,
    private val demoUsers: List<Group<List<ZCDemoUser>>>,
    private var currentUser: ZCDemoUserIdNamePair?
) : AbstractSectionBaseAdapter<CustomBaseViewHolder, Group<List<ZCDemoUser>>, ZCDemoUser>() {
    /**
     * Null until setMItemClickListener is called, and until then row taps are ignored.
     */
    private var mItemClickListener: OnItemClickListener? = null
    private val inflater: LayoutInflater

    /**
     * Returning false keeps section headers scrolling with the list instead of staying pinned.
     */
    override fun getShouldPinHeader(): Boolean = false

    interface OnItemClickListener {
        fun onItemClick(item: ZCDemoUser)
    }

    init {
        this.inflater = LayoutInflater.from(context)
    }

    fun setMItemClickListener(mItemClickListener: OnItemClickListener?) {
        this.mItemClickListener = mItemClickListener
    }

    override fun getSectionCount(): Int {
        return demoUsers.size
    }

    override fun getItemCountForSection(section: Int): Int {
        return demoUsers[section].items.size
    }

    fun getSection(section: Int): Group<List<ZCDemoUser>> {
        return demoUsers[section]
    }

    fun getItem(section: Int, position: Int): ZCDemoUser {
        return demoUsers[section].items[position]
    }

    /**
     * Builds the header as a 16sp semi-bold text view with 16dp start, end and top margins and a
     * 2dp bottom margin. dp2px converts these to pixels for the screen density.
     */
    override fun onCreateViewHolderForSection(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
        val textView = ZCCustomTextView(context, null)
        textView.setTextSize(16.0f)
        textView.setTextStyle(ZCCustomTextStyle.SEMI_BOLD)
        textView.setTextColor(ContextCompat.getColor(context, R.color.demousers_section_textcolor))
        val layoutParams =
            ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT)
        layoutParams.setMarginStart(ZCBaseUtil.dp2px(16, context))
        layoutParams.setMarginEnd(ZCBaseUtil.dp2px(16, context))
        layoutParams.topMargin = ZCBaseUtil.dp2px(16, context)
        layoutParams.bottomMargin = ZCBaseUtil.dp2px(2, context)
        textView.setLayoutParams(layoutParams)
        return HeaderViewHolder(textView)
    }

    override fun onCreateViewHolderForItem(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
        val inflatedView = inflater.inflate(R.layout.environment_configure_demo_user_switch_adapter_layout, parent, false)
        val itemHolder = ItemHolder(inflatedView)
        // Each child view is found once here, so binding can set text and visibility without
        // repeated lookups.
        itemHolder.radioBtn = itemHolder.itemView.findViewById(R.id.demo_user_switch_list_item_radioBtn)
        itemHolder.nameTextView = itemHolder.itemView.findViewById(R.id.demo_user_switch_list_item_name_textview)
        itemHolder.profileDetailsLayout = itemHolder.itemView.findViewById(R.id.demo_user_switch_list_item_profile_details_layout)
        itemHolder.roleTextView = itemHolder.itemView.findViewById(R.id.demo_user_switch_list_item_role_textview)
        itemHolder.roleProfileDotView = itemHolder.itemView.findViewById(R.id.demo_user_switch_list_item_dot_view)
        itemHolder.profileTextView = itemHolder.itemView.findViewById(R.id.demo_user_switch_list_item_profile_textview)
        itemHolder.adminNotifierTextView = itemHolder.itemView.findViewById(R.id.demo_user_switch_list_item_myself_textview)
        itemHolder.dividerView = itemHolder.itemView.findViewById(R.id.demo_user_switch_list_item_selected_user_divider)
        return itemHolder
    }

    /**
     * The cast matches the HeaderViewHolder that onCreateViewHolderForSection returns.
     */
    override fun onBindViewHolderForSection(holder: CustomBaseViewHolder, section: Int) {
        val sectionGroup = getSection(section)
        val headerViewHolder = holder as HeaderViewHolder
        headerViewHolder.headerTextView.setText(sectionGroup.title)
    }

    override fun onBindViewHolderForItem(holder: CustomBaseViewHolder, section: Int, position: Int) {
        val item = getItem(section, position)
        val itemHolder = holder as ItemHolder
        itemHolder.nameTextView.text = item.name
        val userRole = item.roleName
        var profileName = item.profileName
        itemHolder.roleTextView.text = userRole
        itemHolder.profileTextView.text = profileName
        // Visibility is set in both branches because recycled holders keep whatever state the
        // previous item left.
        if (userRole.isEmpty()) {
            itemHolder.roleTextView.visibility = View.GONE
            itemHolder.roleProfileDotView.visibility = View.GONE
        } else {
            itemHolder.roleTextView.visibility = View.VISIBLE
            itemHolder.roleProfileDotView.visibility = View.VISIBLE
        }
        // This check runs after the role check so it can hide the dot again. It never shows the
        // dot, so the dot shows only when both role and profile are non-empty. For example, role
        // "Manager" with an empty profile leaves the role text visible and the dot hidden.
        if (profileName.isEmpty()) {
            itemHolder.profileTextView.visibility = View.GONE
            itemHolder.roleProfileDotView.visibility = View.GONE
        } else {
            itemHolder.profileTextView.visibility = View.VISIBLE
        }
        // The role/profile row is hidden only when neither text shows, and the admin check below
        // depends on that state.
        if (itemHolder.roleTextView.visibility == View.GONE && itemHolder.profileTextView.visibility == View.GONE) {
            itemHolder.profileDetailsLayout.visibility = View.GONE
        } else {
            itemHolder.profileDetailsLayout.visibility = View.VISIBLE
        }

        // A null current user gives a null id, so no row is checked unless an item's id is also
        // null.
        itemHolder.radioBtn.isChecked = currentUser?.id == item.id

        val isAdminTextVisibility = if (item.isAdmin) View.VISIBLE else View.GONE
        itemHolder.adminNotifierTextView.visibility = isAdminTextVisibility

        // An admin without role or profile shows the signed-in user's e-mail instead
        if (item.isAdmin && itemHolder.profileDetailsLayout.visibility == View.GONE) {
            // Only the first address is used. If there is no user or no address list, nothing
            // changes and the details row stays hidden.
            var emailAddresses = ZOHOCreator.getZohoUser(false)?.emailAddresses
            var zohoUserMailAddress: String? = null
            if (emailAddresses != null) {
                zohoUserMailAddress = emailAddresses[0]
            }
            if (zohoUserMailAddress != null && zohoUserMailAddress.isNotEmpty()) {
                itemHolder.profileDetailsLayout.visibility = View.VISIBLE
                itemHolder.roleTextView.text = zohoUserMailAddress
                itemHolder.roleTextView.visibility = View.VISIBLE
            }
        }
        // The divider is hidden for every row in this adapter.
        itemHolder.dividerView.visibility = View.GONE
        // The listener is replaced on each bind so it captures this row's item. Tapping the row
        // already marked as current does nothing.
        itemHolder.itemView.setOnClickListener {
            if (item.id != currentUser?.id) {
                mItemClickListener?.onItemClick(item)
            }
        }
    }

    override fun isSectionBasedAdapter(): Boolean {
        return true
    }

    /**
     * These lateinit fields are filled in onCreateViewHolderForItem right after construction, and
     * they must be set before any bind reads them.
     */
    private class ItemHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        lateinit var radioBtn: RadioButton
        lateinit var nameTextView: ZCCustomTextView
        lateinit var profileDetailsLayout: RelativeLayout
        lateinit var roleTextView: ZCCustomTextView
        lateinit var roleProfileDotView: View
        lateinit var profileTextView: ZCCustomTextView
        lateinit var adminNotifierTextView: ZCCustomTextView
        lateinit var dividerView: View
    }

    /**
     * The header holder's view is the text view itself.
     */
    private class HeaderViewHolder(val headerTextView: TextView) : CustomBaseViewHolderWithoutSwipe(headerTextView)
}
