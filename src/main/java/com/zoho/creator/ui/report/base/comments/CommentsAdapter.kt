/*
 * Backs a RecyclerView that shows comments as expandable groups. Each top-level ZCComment is a
 * group, and its loaded replies are that group's children. Optional loader rows can sit above and
 * below the list, and a group can start with a "view previous replies" row. Item counts come from
 * the comment list and the two loader views; ExpandableRecyclerAdapter turns them into adapter
 * positions and ExpandableItemPositionInfo, which onBindViewHolder and the lookup methods map back
 * to a comment. Binding reads the reply-fetch progress map, which callers update through
 * onReplyFetchStatusChanged, to choose which child each fetch button's ViewSwitcher shows.
 * removeCommentAt and onReplyFetchStatusChanged post no change notification, so the caller must
 * post it.
 */
package com.zoho.creator.ui.report.base.comments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.zoho.creator.customviews.ZCCustomLinearLayout
import com.zoho.creator.customviews.customrecyclerview.BaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.customviews.customrecyclerview.RecyclerItemViewClickListener
import com.zoho.creator.customviews.customrecyclerview.expandablerecycler.ExpandableItemPositionInfo
import com.zoho.creator.customviews.customrecyclerview.expandablerecycler.ExpandableRecyclerAdapter
import com.zoho.creator.customviews.customrecyclerview.expandablerecycler.ExpandedGroupInfo
import com.zoho.creator.framework.model.conversation.ZCComment
import com.zoho.creator.framework.model.conversation.ZCCommentContent
import com.zoho.creator.framework.model.conversation.ZCCommentFetchType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.common.addIfNotExists
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil
import java.util.ArrayList
import java.util.HashMap

class CommentsAdapter(
    private val context: Context,
    list: List<ZCComment>?,
    private val itemViewClickListener: RecyclerItemTouchEventHelper?
) : ExpandableRecyclerAdapter() {
    /**
     * Each entry is a top-level comment, and its list index is the group position used by every
     * group-based method below. Replies live inside each comment, not in this list.
     */
    private val zcComments: MutableList<ZCComment> = ArrayList<ZCComment>()
    private val inflater: LayoutInflater
    /**
     * Stays null until setDefaultProfileImage is called. Until then, Glide gets a null placeholder
     * while profile images load.
     */
    private var defaultProfileDrawable: RoundedBitmapDrawable? = null
    /**
     * When a bound comment has this id, its row is drawn in the highlighted state instead of its
     * selection state.
     */
    var commentIdToHighlight: Long? = null
    var themeColor: Int = Color.BLACK
    var themeTextColor: Int = Color.BLACK
    /**
     * Whether a loader row exists depends only on whether these views are non-null, and that
     * decides the header and footer counts.
     */
    private var footerLoaderView: View? = null
    private var headerLoaderView: View? = null
    /**
     * Keyed by comment id. Each list holds the fetch types currently loading for that comment's
     * replies. A key is removed once its list becomes empty, so a missing key means nothing is
     * loading.
     */
    private val replyFetchProgressStateMap: HashMap<Long, ArrayList<ZCCommentFetchType>> = HashMap(0)
    var isReadOnly: Boolean = false

    init {
        this.inflater = LayoutInflater.from(context)
        // No notification is sent here because the adapter is not attached to any RecyclerView
        // yet.
        this.addComments(list, false)
    }

    /**
     * Wraps the bitmap as a circular, anti-aliased drawable so the placeholder matches the
     * circle-cropped profile images loaded in onBindViewHolder.
     */
    fun setDefaultProfileImage(bitmap: Bitmap) {
        val defaultProfileDrawable =
            RoundedBitmapDrawableFactory.create(this.context.resources, bitmap)
        defaultProfileDrawable.setAntiAlias(true)
        defaultProfileDrawable.isCircular = true

        this.defaultProfileDrawable = defaultProfileDrawable
    }

    /**
     * Prepends comments and, if asked, notifies an insert that starts after the header loader row.
     * Returns the number of rows announced, or 0 when the list is null or empty or shouldNotify is
     * false. For example, with a header loader and two new comments, one collapsed and one
     * expanded with 3 replies, it notifies 5 items starting at position 1 and returns 5.
     */
    fun addCommentsAtTop(list: List<ZCComment>?, shouldNotify: Boolean): Int {
        var expectedItemCount = 0
        if (list != null && list.isNotEmpty()) {
            this.zcComments.addAll(0, list)

            if (shouldNotify) {
                expectedItemCount = this.getExpectedTotalItemCount(list)
                this.notifyItemRangeInserted(this.getHeaderCount(), expectedItemCount)
            }
        }

        return expectedItemCount
    }

    /**
     * Appends comments. Because expanded groups add a variable number of rows, it does a full
     * data-change notification rather than a ranged insert.
     */
    fun addComments(list: List<ZCComment>?, shouldNotify: Boolean) {
        if (list != null && list.isNotEmpty()) {
            this.zcComments.addAll(list)

            if (shouldNotify) {
                this.notifyDataChanges()
            }
        }
    }

    fun addComment(zcComment: ZCComment, shouldNotify: Boolean) {
        // itemCount is read before the add, so subtracting the footer count gives the slot just
        // above the footer. For example, 5 rows with a footer means the insert is reported at
        // position 4.
        val count = this.itemCount
        this.zcComments.add(zcComment)

        if (shouldNotify) {
            this.notifyItemInserted(count - this.getFooterCount())
        }
    }

    override fun getHeaderCount(): Int {
        return if (this.isHeaderLoaderEnabled) 1 else 0
    }

    override fun getFooterCount(): Int {
        return if (this.isFooterLoaderEnabled) 1 else 0
    }

    override fun getGroupCount(): Int {
        return this.zcComments.size
    }

    /**
     * A group gets one extra leading row, the "view previous replies" button, only when its
     * comment says earlier replies exist that are not loaded.
     */
    override fun getHeaderCountInGroup(groupPosition: Int): Int {
        val comment = this.zcComments.getOrNull(groupPosition)
        return if (comment != null && comment.hasPreviousReplies) {
            1
        } else {
            super.getHeaderCountInGroup(groupPosition)
        }
    }

    /**
     * Only replies already present on the comment count as children. Out-of-range positions report
     * 0.
     */
    override fun getChildCountInGroup(groupPosition: Int): Int {
        return if (groupPosition in 0..<this.zcComments.size) {
            zcComments.get(groupPosition).getAvailableRepliesCount()
        } else {
            0
        }
    }

    override fun getParentViewType(position: Int, defaultViewType: Int): Int {
        var viewType = defaultViewType
        // Position 0 is the header loader only when one is set. The last position is the footer
        // loader only when one is set.
        if (this.isHeaderLoaderEnabled && position == 0) {
            // header loader
            viewType = 2201
        } else if (this.isFooterLoaderEnabled && position == this.itemCount - 1) {
            // footer loader
            viewType = 2200
        } else {
            super.getParentViewType(position, viewType)
        }

        return viewType
    }

    override fun getChildViewType(
        groupPosition: Int,
        defaultViewType: Int,
        groupInfo: ExpandedGroupInfo,
        rawChildPosition: Int
    ): Int {
        var viewType = defaultViewType
        // Child slots below childrenHeaderCount are the group's header rows. In this adapter that
        // is at most one row, from getHeaderCountInGroup.
        if (groupInfo.childrenHeaderCount > 0 && rawChildPosition < groupInfo.childrenHeaderCount) {
            // replies header loader
            viewType = 2202
        } else {
            super.getChildViewType(groupPosition, viewType, groupInfo, rawChildPosition)
        }

        return viewType
    }

    override fun isChildViewType(viewType: Int): Boolean {
        // Lets the base class treat the replies-header type as part of a group rather than as a
        // top-level row.
        return viewType == 2202 || super.isChildViewType(viewType)
    }

    /**
     * Out-of-range positions report true.
     */
    override fun isExpanded(groupPosition: Int): Boolean {
        if (groupPosition >= 0 && groupPosition < this.zcComments.size) {
            val parentComment: ZCComment = this.zcComments.get(groupPosition)
            return isExpandedComment(parentComment)
        } else {
            return true
        }
    }

    private fun isExpandedComment(comment: ZCComment): Boolean {
        // When groups are expanded by default, a comment counts as expanded if it has any
        // available replies. Otherwise it counts as expanded only if its replies list is
        // non-empty.
        return if (isGroupExpandedByDefault) comment.getAvailableRepliesCount() > 0 else !comment.replies.isEmpty()
    }

    /**
     * Always returns false and changes nothing. Expansion is derived from the comments' replies in
     * isExpanded, so callers cannot toggle it here.
     */
    override fun setExpanded(position: Int, expanded: Boolean): Boolean {
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // Type 1 is a top-level comment and type 2 is a reply. Both use the same layout, and
        // replies are indented. Loader types fall back to an empty View if their loader view has
        // been cleared.
        when (viewType) {
            // parent and reply comments
            1, 2 -> viewHolder = this.getCommentItemViewHolder(
                parent,
                viewType
            )

            // footer loader
            2200 -> viewHolder =
                BaseViewHolder(this.footerLoaderView ?: View(this.context))

            // header loader
            2201 -> viewHolder =
                BaseViewHolder(this.headerLoaderView ?: View(this.context))

            // replies header loader
            2202 -> viewHolder =
                this.getRepliesHeaderViewHolder(parent)

            else -> viewHolder = BaseViewHolder(View(this.context))
        }
        return viewHolder
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        positionInfo: ExpandableItemPositionInfo
    ) {
        val viewType = viewHolder.itemViewType
        if (viewType == 1 || viewType == 2) {
            // Guards against a holder whose type number matches but was not created by
            // getCommentItemViewHolder.
            if (viewHolder !is CommentItemViewHolder) {
                return
            }

            val parentComment = this.getParentCommentFromList(positionInfo.groupPosition)
            val groupInfo = positionInfo.groupInfo
            var zcComment: ZCComment? = null
            val commentViewHolder = viewHolder
            val holderViewType = commentViewHolder.itemViewType
            if (holderViewType == 2) {
                if (parentComment != null && groupInfo != null) {
                    // Child positions include the group's header row, so it is subtracted first.
                    // With a "previous replies" row, child position 1 maps to reply index 0.
                    val replyIndex: Int =
                        positionInfo.childPosition - groupInfo.childrenHeaderCount
                    zcComment = parentComment.getReplyAt(replyIndex)
                }
            } else if (commentViewHolder.itemViewType == 1) {
                zcComment = parentComment
            }

            if (zcComment == null) {
                Log.e("CommentsAdapter", "Unable to get comment for itemview")
                return
            }
            val profileSize = this.context.resources.getDimension(R.dimen.comment_item_profile_size)
                .toInt()
            val commentIdToHighlight: Long? = this.commentIdToHighlight
            val commentId = zcComment.commentId
            // A highlighted row ignores the comment's selection state. This keeps both background
            // states from applying at once.
            if (commentIdToHighlight == null || commentIdToHighlight != commentId) {
                commentViewHolder.containerView.isHightlighted = false
                commentViewHolder.containerView.isSelected = zcComment.isSelected
            } else {
                commentViewHolder.containerView.isHightlighted = true
                commentViewHolder.containerView.isSelected = false
            }

            // The profile image is fetched from the author's zuid. The default drawable shows
            // until it arrives, and the result is sized to the profile dimension and
            // circle-cropped.
            ZCBaseUtilKt.getGlideRequestManager(this.context).load(
                ZCBaseUtilKt.getGlideUrl(
                    ZOHOCreator.getUserProfileImageURL(zcComment.author.zuid),
                    null
                )
            ).placeholder(this.defaultProfileDrawable).apply(
                RequestOptions().override(profileSize).centerCrop().circleCrop()
            ).into(commentViewHolder.profile)

            commentViewHolder.displayName.setText(zcComment.author.displayName)
            // getCommentText caches its result on the content object, so rebinding the same
            // comment does not rebuild the spans.
            commentViewHolder.commentText.setText(this.getCommentText(zcComment.content))
            commentViewHolder.dateView.setText(zcComment.createdDate)

            var replyFetchBottomBtnVisible = false
            if (parentComment != null && ZCComment.isReplyComment(zcComment)) {
                val reaspawBtnIndex = positionInfo.adapterPosition
                // The fetch button is shown only on the last reply of the group
                if (groupInfo != null && reaspawBtnIndex == groupInfo.lastChildAdapterPosition) {
                    var fetchType: ZCCommentFetchType? = null
                    // DEFAULT is used when no replies have been fetched yet but the available
                    // count differs from the total. NEXT is used when the parent says more replies
                    // follow the loaded ones. If neither applies, no button is shown.
                    if ((parentComment.getFetchedRepliesCount() == 0) && (parentComment.getAvailableRepliesCount() != parentComment.totalRepliesCount) && parentComment.totalRepliesCount > 0) {
                        fetchType = ZCCommentFetchType.DEFAULT
                    } else if (parentComment.hasMoreReplies) {
                        fetchType = ZCCommentFetchType.NEXT
                    }

                    if (fetchType != null) {
                        commentViewHolder.replyFetchBottomSwitcherView.visibility = View.VISIBLE
                        commentViewHolder.replyFetchBottomBtn.text =
                            this.context.getString(R.string.recordsummary_comment_viewmorereplies)
                        // The fetch type is stored in the button's tag so the click listener,
                        // which gets the clicked view, can tell which fetch to run.
                        commentViewHolder.replyFetchBottomBtn.tag = fetchType
                        if (this.isReplyFetchInProgress(parentComment, fetchType)) {
                            // The switcher shows its second child while a fetch of this type for
                            // the parent is running, and its first child otherwise.
                            commentViewHolder.replyFetchBottomSwitcherView.displayedChild = 1
                        } else {
                            commentViewHolder.replyFetchBottomSwitcherView.displayedChild = 0
                        }
                        replyFetchBottomBtnVisible = true
                    }
                }

                // Holders are recycled, so a reply row that is not the last one must clear any
                // button state left from an earlier bind.
                if (!replyFetchBottomBtnVisible) {
                    commentViewHolder.replyFetchBottomBtn.tag = null
                    commentViewHolder.replyFetchBottomSwitcherView.visibility = View.GONE
                }
            } else if (zcComment.totalRepliesCount > 0 && zcComment.getAvailableRepliesCount() == 0) {
                val fetchType = ZCCommentFetchType.DEFAULT
                if (zcComment.totalRepliesCount == 1) {
                    commentViewHolder.replyFetchBottomBtn.setText(
                        zcComment.totalRepliesCount
                            .toString() + " " + this.context.getString(R.string.recordsummary_comment_replylabel)
                    )
                } else if (zcComment.totalRepliesCount > 1) {
                    commentViewHolder.replyFetchBottomBtn.setText(
                        zcComment.totalRepliesCount
                            .toString() + " " + this.context.getString(R.string.recordsummary_comment_replieslabel)
                    )
                }
                commentViewHolder.replyFetchBottomSwitcherView.visibility = View.VISIBLE
                commentViewHolder.replyFetchBottomBtn.tag = fetchType
                if (this.isReplyFetchInProgress(zcComment, fetchType)) {
                    commentViewHolder.replyFetchBottomSwitcherView.displayedChild = 1
                } else {
                    commentViewHolder.replyFetchBottomSwitcherView.displayedChild = 0
                }
            } else {
                commentViewHolder.replyFetchBottomBtn.tag = null
                commentViewHolder.replyFetchBottomSwitcherView.visibility = View.GONE
            }

            // Only top-level comments can be replied to, and only when the adapter is not
            // read-only.
            if (!this.isReadOnly && !ZCComment.isReplyComment(zcComment)) {
                commentViewHolder.replyBtn.visibility = View.VISIBLE
            } else {
                commentViewHolder.replyBtn.visibility = View.GONE
            }
        } else if (viewType == 2202 && viewHolder is RepliesHeaderViewHolder) {
            val commentViewHolder: RecyclerView.ViewHolder = viewHolder
            val zcComment = this.getParentCommentFromList(positionInfo.groupPosition)
            // The group header row always loads earlier replies, so its fetch type is fixed to
            // PREVIOUS.
            val fetchType = ZCCommentFetchType.PREVIOUS
            if (zcComment != null) {
                val repliesHeaderViewHolder = (commentViewHolder as RepliesHeaderViewHolder)
                repliesHeaderViewHolder.replyFetchBtn.text =
                    this.context.getString(R.string.recordsummary_comment_viewpreviousreplies)
                repliesHeaderViewHolder.replyFetchBtn.tag = fetchType
                repliesHeaderViewHolder.replyFetchSwitcherView.visibility = View.VISIBLE
                if (this.isReplyFetchInProgress(zcComment, fetchType)) {
                    repliesHeaderViewHolder.replyFetchSwitcherView.displayedChild = 1
                } else {
                    repliesHeaderViewHolder.replyFetchSwitcherView.displayedChild = 0
                }
            } else {
                val repliesHeaderViewHolder = (commentViewHolder as RepliesHeaderViewHolder)
                repliesHeaderViewHolder.replyFetchBtn.tag = null
                // INVISIBLE rather than GONE keeps the row's height while it has no parent comment
                // to act on.
                repliesHeaderViewHolder.replyFetchSwitcherView.visibility = View.INVISIBLE
            }
        }
    }

    private fun getCommentItemViewHolder(group: ViewGroup, viewType: Int): CommentItemViewHolder {
        val itemView = this.inflater.inflate(R.layout.comment_layout, group, false)
        if (viewType == 2) {
            // Replies are shifted by the width of a profile image plus its right margin, so their
            // content lines up under the parent's text.
            val paddingStart: Int = (this.context.resources.getDimension(
                R.dimen.comment_item_profile_size
            ) +
                    this.context.resources.getDimension(R.dimen.comment_item_profile_right_margin))
                .toInt()
            itemView.setPaddingRelative(paddingStart, 0, 0, 0)
        }
        val viewHolder = CommentItemViewHolder(itemView, this.itemViewClickListener)
        viewHolder.replyBtn.setBackground(
            ZCViewUtil.getCircleSelector(
                ContextCompat.getColor(
                    this.context,
                    R.color.comment_default_ripple_color
                ), true, null
            )
        )
        // The theme text color is applied once when the holder is created. Changing themeTextColor
        // later does not affect holders that already exist.
        this.prepareReplyFetchBtn(viewHolder.replyFetchBottomBtn)
        viewHolder.containerView.background = this.itemBackgroundDrawable
        return viewHolder
    }

    private fun prepareReplyFetchBtn(view: TextView) {
        view.setTextColor(this.themeTextColor)
        view.setBackground(
            ZCViewUtil.getRoundedSelector(
                ContextCompat.getColor(this.context, R.color.comment_default_ripple_color),
                ZCBaseUtil.dp2px(2, context), null
            )
        )
    }

    /**
     * Builds a new StateListDrawable on each access, so each holder gets its own instance.
     * StateListDrawable uses the first matching state, so highlighted wins over selected.
     */
    private val itemBackgroundDrawable: Drawable
        get() {
            val stateListDrawable = StateListDrawable()

            stateListDrawable.addState(
                intArrayOf(R.attr.state_highlighted),
                ColorDrawable(this.itemHighlightColor)
            )

            stateListDrawable.addState(
                intArrayOf(android.R.attr.state_selected),
                ColorDrawable(
                    ContextCompat.getColor(
                        this.context,
                        R.color.comment_reply_selection_color
                    )
                )
            )

            return stateListDrawable
        }

    private val itemHighlightColor: Int
        get() {
            // In dark mode this is white at 10% alpha. Otherwise it is the theme color at 8%
            // alpha.
            return if (ZCBaseUtilKt.isDarkMode(context)) Color.argb(0.1f, 1f, 1f, 1f)
            else ZCBaseUtilKt.setAlphaToColor(this.themeColor, 0.08f)
        }


    private fun getRepliesHeaderViewHolder(group: ViewGroup): RecyclerView.ViewHolder {
        val view = this.inflater.inflate(
            R.layout.comment_reply_fetch_btn_viewswitcher, group,
            false
        )
        view.visibility = View.VISIBLE
        // This difference equals the profile size plus its right margin, which indents the button
        // to line up with reply text.
        val paddingStart = this.childCommentLeftMargin - this.parentCommentLeftMargin
        view.setPaddingRelative(paddingStart, ZCBaseUtil.dp2px(10, context), 0, 0)
        val holder = RepliesHeaderViewHolder(view, this.itemViewClickListener)
        this.prepareReplyFetchBtn(holder.replyFetchBtn)
        return holder
    }

    /**
     * Returns a cached displayValue when one exists. Otherwise it builds one from the raw value,
     * adds mention spans in the theme text color, turns <br> tags into newlines, and stores the
     * result back on the content.
     */
    private fun getCommentText(content: ZCCommentContent?): CharSequence? {
        if (content == null) {
            return ""
        }

        var contentText: CharSequence? = content.displayValue

        if (contentText == null) {
            val builder = SpannableStringBuilder(content.value)

            val mentions = content.mentions
            if (!mentions.isNullOrEmpty()) {
                for (mention in content.mentions!!) {
                    // Mentions whose range falls outside the text are skipped rather than
                    // throwing. For example, offset 5 with length 4 on 8 characters is ignored.
                    if (mention.offset >= 0 && (mention.offset + mention.length) <= builder.length) {
                        builder.setSpan(
                            MentionSpan(
                                mention.user,
                                this.themeTextColor
                            ), mention.offset, (mention.offset + mention.length),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }

            ZCViewUtil.replaceRegex(builder, "<br ?\\/?>", "\n")
            contentText = builder
            content.displayValue = contentText
        }

        return contentText
    }

    fun getParentComment(position: Int): ZCComment? {
        // Works for any row in a group, including replies and the replies header, because only the
        // group position is used.
        return this.getParentCommentFromList(this.getItemPositionInfo(position).groupPosition)
    }

    fun getComment(position: Int): ZCComment? {
        val positionInfo = this.getItemPositionInfo(position)
        val parentComment = this.getParentCommentFromList(positionInfo.groupPosition) ?: return null
        // For reply rows the group info is assumed to exist, and the header row count is
        // subtracted as in onBindViewHolder. Any other row type returns the parent comment itself.
        return if (positionInfo.rawViewType == 2) {
            val replyIndex: Int = positionInfo.childPosition - positionInfo.groupInfo!!.childrenHeaderCount
            parentComment.getReplyAt(replyIndex)
        } else {
            parentComment
        }
    }

    fun getParentCommentFromList(groupPosition: Int): ZCComment? {
        return if (groupPosition >= 0 && groupPosition < this.zcComments.size) this.zcComments.get(
            groupPosition
        ) else null
    }

    /**
     * Left inset of reply content: the item left margin, the profile size and the profile right
     * margin, summed as floats and then truncated.
     */
    val childCommentLeftMargin: Int
        get() {
            val profileSize = this.context.resources.getDimension(R.dimen.comment_item_profile_size)
            return (this.context.resources.getDimension(R.dimen.comment_item_left_margin) +
                    profileSize +
                    this.context.resources.getDimension(R.dimen.comment_item_profile_right_margin))
                .toInt()
        }

    val parentCommentLeftMargin: Int
        get() {
            return this.context.resources.getDimension(R.dimen.comment_item_left_margin).toInt()
        }

    /**
     * Only changes the list. The caller must send the matching notification, which has to cover
     * the group's reply rows as well.
     */
    fun removeCommentAt(position: Int) {
        if (position >= 0 && position < this.zcComments.size) {
            this.zcComments.removeAt(position)
        }
    }

    fun getParentCommentAdapterPosition(zcComment: ZCComment): Int {
        // Returns -1 when the comment is not in the list, matched by equals. Otherwise it
        // delegates to the base class's visible-item count up to that group.
        val groupIndex: Int = this.zcComments.indexOf(zcComment)
        return if (groupIndex != -1) this.getVisibleItemCountTillGroupIndex(groupIndex) else -1
    }

    fun getLastChildAdapterPosition(parentComment: ZCComment): Int {
        return this.getLastChildAdapterPosition(this.getParentCommentAdapterPosition(parentComment))
    }

    /**
     * Falls back to the item's own position when it has no group info. For NO_POSITION, which is
     * what an unknown parent comment produces through the overload above, it returns NO_POSITION.
     */
    fun getLastChildAdapterPosition(position: Int): Int {
        if (position != RecyclerView.NO_POSITION) {
            val info = this.getItemPositionInfo(position)
            return info.groupInfo?.lastChildAdapterPosition ?: info.adapterPosition
        }

        return RecyclerView.NO_POSITION
    }

    val isFooterLoaderEnabled: Boolean
        get() = this.footerLoaderView != null

    val isHeaderLoaderEnabled: Boolean
        get() = this.headerLoaderView != null

    fun setFooterLoaderView(footerLoaderView: View?, shouldNotify: Boolean) {
        // Covers removal, insertion and replacement of one non-null view by another. Replacement
        // is reported as a change at the same footer position. For example, 6 rows with no footer
        // gives footerPosition 5, so the new footer is inserted at 6.
        if (this.footerLoaderView != footerLoaderView) {
            // The footer position is read before the view is swapped, while itemCount still
            // reflects the old footer state; on insert the new footer goes at this index plus one.
            val footerPosition: Int = this.itemCount - 1
            val oldFooterView: View? = this.footerLoaderView
            this.footerLoaderView = footerLoaderView
            if (shouldNotify) {
                if (oldFooterView != null && footerLoaderView == null) {
                    this.notifyItemRemoved(footerPosition)
                } else if (oldFooterView == null && footerLoaderView != null) {
                    this.notifyItemInserted(footerPosition + 1)
                } else {
                    this.notifyItemChanged(footerPosition)
                }
            }
        }
    }

    fun setHeaderLoaderView(headerLoaderView: View?, shouldNotify: Boolean) {
        // The header loader is always row 0, so removal, insertion and replacement all report
        // position 0.
        if (this.headerLoaderView != headerLoaderView) {
            val oldHeaderView: View? = this.headerLoaderView
            this.headerLoaderView = headerLoaderView
            if (shouldNotify) {
                if (oldHeaderView != null && headerLoaderView == null) {
                    this.notifyItemRemoved(0)
                } else if (oldHeaderView == null && headerLoaderView != null) {
                    this.notifyItemInserted(0)
                } else {
                    this.notifyItemChanged(0)
                }
            }
        }
    }

    /**
     * Expands the group that contains the given adapter position once its replies are available.
     */
    internal fun expandGroupOnRepliesLoaded(position: Int) {
        expandGroup(this.getItemPositionInfo(position))
    }

    /**
     * Counts one row per comment plus its available replies when isExpandedComment holds. The
     * result must match what the base class will lay out for the range addCommentsAtTop announces.
     */
    private fun getExpectedTotalItemCount(list: List<ZCComment>): Int {
        var expectedTotalCount = 0
        val iterator: Iterator<ZCComment> = list.iterator()

        while (iterator.hasNext()) {
            val comment: ZCComment = iterator.next()
            expectedTotalCount++
            if (isExpandedComment(comment)) {
                expectedTotalCount += comment.getAvailableRepliesCount()
            }
        }

        return expectedTotalCount
    }

    /**
     * Records or clears the in-progress state for one comment and fetch type. addIfNotExists keeps
     * a type from being listed twice. Clearing a type that was never recorded does nothing. No
     * rebind is triggered, so the caller must notify the affected rows.
     */
    internal fun onReplyFetchStatusChanged(
        zcComment: ZCComment,
        fetchType: ZCCommentFetchType,
        inProgress: Boolean
    ) {
        var fetchTypeList: ArrayList<ZCCommentFetchType>?
        if (inProgress) {
            fetchTypeList = this.replyFetchProgressStateMap.get(zcComment.commentId)
            if (fetchTypeList != null) {
                addIfNotExists(fetchTypeList, fetchType)
            } else {
                fetchTypeList = ArrayList<ZCCommentFetchType>()
                fetchTypeList.add(fetchType)
                this.replyFetchProgressStateMap.put(zcComment.commentId, fetchTypeList)
            }
        } else {
            fetchTypeList = this.replyFetchProgressStateMap.get(zcComment.commentId)
            if (fetchTypeList != null) {
                fetchTypeList.remove(fetchType)
                if (fetchTypeList.isEmpty()) {
                    this.replyFetchProgressStateMap.remove(zcComment.commentId)
                }
            }
        }
    }

    private fun isReplyFetchInProgress(comment: ZCComment, fetchType: ZCCommentFetchType): Boolean {
        val fetchTypes = this.replyFetchProgressStateMap.get(comment.commentId)
        return if (fetchTypes == null) false else fetchTypes.contains(fetchType)
    }

    internal fun isDividerEnabled(viewHolder: RecyclerView.ViewHolder): Boolean {
        // The replies header row is the only view type drawn without a divider.
        return viewHolder.itemViewType != 2202
    }

    /**
     * Holder for both comment and reply rows. Its root view must be a ZCCustomLinearLayout, or the
     * cast in init throws. Clicks on the row, the reply button and the fetch button all go to the
     * same listener with the clicked view.
     */
    private inner class CommentItemViewHolder(
        view: View,
        private val helper: RecyclerItemTouchEventHelper?
    ) :
        CustomBaseViewHolderWithoutSwipe(view), View.OnTouchListener,
        View.OnClickListener, View.OnLongClickListener {
        val containerView: ZCCustomLinearLayout
        val profile: ImageView
        val displayName: TextView
        val commentText: TextView
        val dateView: TextView
        val replyBtn: TextView
        val replyFetchBottomSwitcherView: ViewSwitcher
        val replyFetchBottomBtn: TextView
        /**
         * Holds the last touch-down point inside the row, which is passed to the long-click
         * handler.
         */
        private val touchPoint = PointF()

        init {
            this.containerView = view as ZCCustomLinearLayout
            profile = view.findViewById<ImageView>(R.id.profile_image)
            displayName = view.findViewById<TextView>(R.id.displayname)
            this.commentText = view.findViewById<TextView>(R.id.comment)
            this.dateView = view.findViewById<TextView>(R.id.comment_date)
            this.replyBtn = view.findViewById<TextView>(R.id.reply_btn)
            this.replyFetchBottomSwitcherView =
                view.findViewById<ViewSwitcher>(R.id.reply_fetch_bottom_btn)
            this.replyFetchBottomBtn =
                this.replyFetchBottomSwitcherView.findViewById<TextView>(R.id.view_reply_btn)
            this.replyBtn.setOnClickListener(this)
            this.replyFetchBottomBtn.setOnClickListener(this)
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
            view.setOnTouchListener(this)
        }

        override fun onLongClick(v: View): Boolean {
            // Without a helper the long click is not consumed, so normal handling continues.
            return if (this.helper == null) false else this.helper.onItemLongClick(
                v,
                this.adapterPosition,
                this,
                touchPoint
            )
        }

        override fun onClick(v: View) {
            if (this.helper != null) {
                this.helper.onItemClick(v, this.adapterPosition, this.layoutPosition, this)
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Only the down event is recorded. Returning false leaves the touch for the click and
            // long-click listeners.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                this.touchPoint.set(event.x, event.y)
            }
            return false
        }
    }

    /**
     * Header row inside a group. Its inflated root must be a ViewSwitcher, and clicks on its fetch
     * button carry the PREVIOUS fetch type set in the button's tag during binding.
     */
    private class RepliesHeaderViewHolder(
        view: View,
        private val clickListener: RecyclerItemViewClickListener?
    ) : CustomBaseViewHolderWithoutSwipe(view), View.OnClickListener {
        val replyFetchSwitcherView: ViewSwitcher
        val replyFetchBtn: TextView

        init {
            this.replyFetchSwitcherView = this.itemView as ViewSwitcher
            this.replyFetchBtn = view.findViewById<TextView>(R.id.view_reply_btn)
            this.replyFetchBtn.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            if (this.clickListener != null) {
                this.clickListener.onItemClick(v, this.adapterPosition, this.layoutPosition, this)
            }
        }
    }
}
