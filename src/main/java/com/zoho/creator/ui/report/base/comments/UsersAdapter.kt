/*
 * Shows users in a RecyclerView, each row with a display name and a circular profile photo loaded
 * through Glide over a rounded default image. The adapter keeps its own list: updateUsers diffs
 * the new list against it by zuid and sends targeted change notifications, while clearUsers
 * empties it and refreshes every row. Each row's holder passes taps to the optional click
 * listener. Binding reads the default image when it runs, so setDefaultProfileImage should be
 * called before rows are bound.
 */
package com.zoho.creator.ui.report.base.comments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.zoho.creator.customviews.customrecyclerview.RecyclerItemViewClickListener
import com.zoho.creator.framework.model.conversation.ZCUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil

class UsersAdapter(
    private val context: Context,
    users: List<ZCUser>?,
    private val itemClickListener: RecyclerItemViewClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter's own list, filled with addAll, so changes the caller later makes to its list do
     * not reach the adapter.
     */
    private val users = ArrayList<ZCUser>(0)
    private val inflater = LayoutInflater.from(context)
    private var defaultProfileDrawable: RoundedBitmapDrawable? = null
    init {
        updateUsers(users)
        // Item ids come from userId through getItemId.
        setHasStableIds(true)
    }

    fun updateUsers(users: List<ZCUser>?) {
        if (users != null) {
            // The diff must be worked out while this.users still holds the old rows, because the
            // next two lines replace them. A null list leaves the adapter unchanged.
            val diffResult = DiffUtil.calculateDiff(UsersDiffUtilCallback(users, this.users))
            this.users.clear()
            this.users.addAll(users)
            diffResult.dispatchUpdatesTo(this)
        }
    }

    /**
     * Sends one full refresh, so removed rows get no per-item animation.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun clearUsers() {
        users.clear()
        notifyDataSetChanged()
    }

    fun setDefaultProfileImage(defaultProfileBitmap: Bitmap) {
        val drawable = RoundedBitmapDrawableFactory.create(context.resources, defaultProfileBitmap)
        drawable.setAntiAlias(true)
        drawable.setCircular(true)
        defaultProfileDrawable = drawable
    }

    override fun getItemId(position: Int): Long {
        // Positions outside the list get id -1 instead of throwing.
        return if (position in 0 until users.size) {
            users[position].userId
        } else {
            -1L
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val convertView = inflater.inflate(R.layout.user_profile_item_layout, parent, false)
        convertView.background = ZCViewUtil.getRoundedSelector(ContextCompat.getColor(context, R.color.black_ripple_color), 0, null)
        return ItemViewHolder(convertView, itemClickListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only builds ItemViewHolder, so this check only narrows the type.
        if (holder !is ItemViewHolder) {
            return
        }

        val zcUser = users[position]
        holder.userName.text = zcUser.displayName
        // The image URL is built from the user's zuid. The default drawable is the placeholder, so
        // nothing is shown while loading if setDefaultProfileImage was never called.
        ZCBaseUtilKt.getGlideRequestManager(context)
            .load(ZCBaseUtilKt.getGlideUrl(ZOHOCreator.getUserProfileImageURL(zcUser.zuid), null))
            .placeholder(defaultProfileDrawable)
            .apply(RequestOptions().centerCrop().circleCrop())
            .into(holder.profileImage)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    fun getUsersCount(): Int {
        return users.size
    }

    fun getUser(position: Int): ZCUser? {
        // Returns null for any position outside 0 until size, for example -1 or size.
        return users.getOrNull(position)
    }

    private class ItemViewHolder(itemView: View, private val listener: RecyclerItemViewClickListener?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val profileImage: ImageView = itemView.findViewById(R.id.userProfileImage)
        val userName: TextView = itemView.findViewById(R.id.userName)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) if the row was removed but not
            // yet laid out.
            listener?.onItemClick(v, adapterPosition, layoutPosition, this)
        }
    }

    private class UsersDiffUtilCallback(private val newUsers: List<ZCUser>, private val oldUsers: List<ZCUser>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldUsers.size
        }

        override fun getNewListSize(): Int {
            return newUsers.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Two rows count as the same user when their zuid matches, whatever their other fields
            // are.
            return oldUsers[oldItemPosition].zuid == newUsers[newItemPosition].zuid
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Uses ZCUser equality. Rows whose users compare equal are not rebound.
            return oldUsers[oldItemPosition] == newUsers[newItemPosition]
        }
    }
}
