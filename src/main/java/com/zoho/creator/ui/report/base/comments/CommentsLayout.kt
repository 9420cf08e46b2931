/*
 * Shows a comment thread: a paged list of comments and replies, an input row for posting comments
 * and replies, a reply banner, and a floating panel of user suggestions for mentions. User actions
 * never change the data directly. They call `dataHelper` (post, load, delete, suggestions), and
 * results come back through the public `on...Completed`, `on...Received` and
 * `onUserSuggestionsFetched` callbacks, which update `commentsAdapter` and send the matching
 * notify calls. Fields kept between a request and its callback link the two: the two
 * fetch-in-progress flags, `selectedCommentForReply` and `pendingDeletions`. `dataHelper` and
 * `zcConversation` are lateinit and must be assigned before any user action or callback reaches
 * this view. Reading them earlier throws.
 */
package com.zoho.creator.ui.report.base.comments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.LongSparseArray
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.zoho.creator.customviews.EndAlignLayout
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.customviews.customrecyclerview.expandablerecycler.ExpandableItemPositionInfo
import com.zoho.creator.framework.model.conversation.ZCComment
import com.zoho.creator.framework.model.conversation.ZCCommentContent
import com.zoho.creator.framework.model.conversation.ZCCommentDisplayType
import com.zoho.creator.framework.model.conversation.ZCCommentFetchType
import com.zoho.creator.framework.model.conversation.ZCCommentMention
import com.zoho.creator.framework.model.conversation.ZCConversation
import com.zoho.creator.framework.model.conversation.ZCUser
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.theme.ZCAndroidTheme
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.ListPopUpWindow
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.RecyclerViewItemDecoration
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.zml.android.util.Tooltip

/**
 * Acts as the click listener for the add button and the reply close icon. It is also the touch
 * helper handed to both the comments adapter and the suggestions adapter, so taps and long presses
 * from either list arrive in `onItemClick` and `onItemLongClick`. As the mention helper of the
 * input, it is asked to show or hide the suggestions panel.
 */
class CommentsLayout(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = -1,
) : EndAlignLayout(context, attrs, defStyleAttr),
    View.OnClickListener,
    RecyclerItemTouchEventHelper,
    MentionsEditText.MentionHelper {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, -1)

    private lateinit var commentsRecyclerView: CustomRecyclerView

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var commentsAdapter: CommentsAdapter
    private lateinit var noCommentsTextView: ZCCustomTextView
    private lateinit var commentsItemDecoration: CommentsItemDecoration
    private lateinit var commentInputLayout: LinearLayout
    private lateinit var commentInput: MentionsEditText
    private lateinit var commentAddButtonViewSwitcher: ViewSwitcher
    private lateinit var commentAddButton: ZCCustomTextView
    /**
     * Marked internal rather than private, so other code in the module can reach the input
     * container.
     */
    internal lateinit var commentInputContainer: EndAlignLayout

    private lateinit var replyNotificationContainer: ViewGroup
    private lateinit var replyNotificationTextview: ZCCustomTextView
    private lateinit var replyCloseIcon: View
    private lateinit var suggestionsAnchorView: View
    private lateinit var mContext: Context
    /**
     * Read by `updateRecyclerVisibility` through `totalCommentsCount`, and read on a DEFAULT fetch
     * for `displayType`, so it must be set before those callbacks run.
     */
    internal lateinit var zcConversation: ZCConversation
    /**
     * Non-null while the user is replying. It is sent to `postComment` as the parent, and while it
     * is set the long-press menu is blocked.
     */
    private var selectedCommentForReply: ZCComment? = null

    /**
     * The setter copies the id into the adapter at once. `commentsAdapter` is built during
     * construction, so setting this from outside is always safe to dereference. After a DEFAULT
     * fetch the list scrolls to this id.
     */
    var commentIdToHighlight: Long? = null
        set(value) {
            field = value
            commentsAdapter.commentIdToHighlight = value
        }

    /**
     * All four suggestion views stay null until `prepareSuggestionLayout` inflates them on the
     * first `showSuggestions` call, so every use goes through a null check or a safe call.
     */
    private var suggestionsLayout: ViewGroup? = null
    private var suggestionsContainer: ViewGroup? = null
    private var suggestionsRecyclerView: RecyclerView? = null
    private var suggestionLoader: View? = null

    /**
     * Stops the scroll listener from sending duplicate page requests. Each flag is set in its
     * `checkAndLoad...` method and cleared only when `onCommentsFetchCompleted` gets the matching
     * NEXT or PREVIOUS type.
     */
    private var isNextCommentsFetchInProgress: Boolean = false
    private var isPreviousCommentsFetchInProgress: Boolean = false

    /**
     * Every network action goes through this helper: posting, paging, loading replies, deleting
     * and user suggestions.
     */
    internal lateinit var dataHelper: CommentsDataHelper

    private var isReadOnlyComments: Boolean = false

    /**
     * Built on first use. It receives `this` as the touch helper, so a tap on a suggested user
     * reaches `onItemClick` with the `suggestions_user_item_layout` id.
     */
    private val suggestionsAdapter: UsersAdapter by lazy {
        UsersAdapter(
            mContext, null, this@CommentsLayout
        ).apply {
            setDefaultProfileImage(
                BitmapFactory.decodeResource(
                    mContext.resources, R.drawable.profile_pic
                )
            )
        }
    }

    // Position info of comments awaiting the delete result, keyed by comment id
    private val pendingDeletions = LongSparseArray<ExpandableItemPositionInfo>(0)

    private val mInputManager: InputMethodManager by lazy {
        mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * The spinner shown in the second child of the add-button switcher while a post is running.
     * `onClick` starts it and `onAddCommentActionCompleted` stops it. If a theme is present,
     * `init` replaces its colour with the theme's on-primary text colour.
     */
    private val addCommentLoaderDrawable: CircularProgressDrawable by lazy {
        CircularProgressDrawable(mContext).apply {
            setStrokeWidth(ZCBaseUtil.dp2px(1.8f, mContext).toFloat())
            setColorSchemeColors(ZCBaseUtilKt.getColorOnAppThemeColor(mContext))
        }
    }

    /**
     * Lazy because it is inflated against `commentsRecyclerView`. The first access comes from the
     * scroll listener or a fetch callback, both after `init` has found the list. Its retry button
     * runs `checkAndLoadNextComments`.
     */
    private val commentsFooterLoaderView: ViewSwitcher by lazy {
        getHeaderFooterLoaderView { checkAndLoadNextComments() }
    }

    /**
     * The same kind of loader as the footer, placed at the top of the list. Its retry button loads
     * older comments.
     */
    private val commentsHeaderLoaderView: ViewSwitcher by lazy {
        getHeaderFooterLoaderView { checkAndLoadPreviousComments() }
    }

    /**
     * Created with placeholder 0 to 0 values. `hideSuggestions` sets the target and the real
     * values before each start. The end listener sets the panel to GONE, so `isSuggestionsShowing`
     * stays true until the 250 ms slide finishes.
     */
    private val suggestionHideAnimator: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(suggestionsContainer, "translationY", 0f, 0f)
            .apply {
                duration = 250L
                interpolator = AccelerateInterpolator()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        suggestionsLayout?.visibility = GONE
                    }
                })
            }
    }

    /**
     * Slides the container back to a translation of 0 after a 100 ms delay. `showSuggestions`
     * supplies the start value from the current translation.
     */
    private val suggestionShowAnimator: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(suggestionsContainer, "translationY", 0f, 0f)
            .apply {
                duration = 250L
                interpolator = DecelerateInterpolator()
                startDelay = 100L
            }
    }

    /**
     * Animates the container's integer `top` property when its height changes. The layout-change
     * listener in `prepareSuggestionLayout` sets its target and values.
     */
    private val suggestionChangeAnimator: ObjectAnimator by lazy {
        ObjectAnimator.ofInt(suggestionsContainer, "top", 0, 0)
            .apply {
                duration = 200L
                interpolator = DecelerateInterpolator()
            }
    }

    init {
        init(context)
    }

    /**
     * Inflates with attachToRoot true, so every `findViewById` below resolves against children
     * that already exist. The adapter is created before `CommentsItemDecoration` because the
     * decoration reads the child and parent left margins from the adapter in its own init.
     */
    private fun init(context: Context) {
        mContext = context
        LayoutInflater.from(mContext).inflate(R.layout.comments_layout, this, true)
        setOrientation(LinearLayout.HORIZONTAL)
        isFocusable = true
        isFocusableInTouchMode = true
        noCommentsTextView = findViewById(R.id.no_comments_view)
        commentsRecyclerView = findViewById(R.id.comments_recyclerview)
        layoutManager = LinearLayoutManager(mContext)
        commentInputLayout = findViewById(R.id.comment_input_layout)
        commentInputContainer = findViewById(R.id.comment_input_container)
        commentInput = findViewById(R.id.comment_input_edittext)
        suggestionsAnchorView = findViewById(R.id.dummy_anchor_view)
        commentAddButton = findViewById(R.id.add_comment_btn)
        commentAddButtonViewSwitcher = findViewById(R.id.add_comment_btn_container)
        replyNotificationContainer = findViewById(R.id.reply_notification_container)
        replyCloseIcon = replyNotificationContainer.findViewById(R.id.reply_notification_close_icon)
        replyNotificationTextview = replyNotificationContainer.findViewById(R.id.reply_notification)

        commentsAdapter = CommentsAdapter(mContext, null, this).apply {
            themeTextColor = (ZCBaseUtilKt.getThemeTextColor(mContext))
            themeColor = (ZCBaseUtil.getThemeColor(mContext))
            setDefaultProfileImage(BitmapFactory.decodeResource(mContext.resources, R.drawable.profile_pic))
        }
        val divider = ZCViewUtil.getDividerDrawable(
            ContextCompat.getColor(mContext, R.color.comment_divider_color), -1
        )
        commentsItemDecoration = CommentsItemDecoration(commentsAdapter, mContext, divider)

        commentsRecyclerView.layoutManager = layoutManager
        commentsRecyclerView.setHasFixedSize(true)
        commentsRecyclerView.isNestedScrollingEnabled = false
        (commentsRecyclerView.itemAnimator as? SimpleItemAnimator)
            ?.supportsChangeAnimations = false
        commentsRecyclerView.addItemDecoration(commentsItemDecoration)
        commentsRecyclerView.adapter = commentsAdapter
        // Pages in both directions. If the header loader is enabled and position 0 is visible,
        // older comments load and the method returns, so both loads never start in one callback.
        // Otherwise, once the last visible position reaches `itemCount - 1`, newer comments load.
        // For example, with 21 items and last visible 20, a NEXT load starts.
        // `checkAndLoadNextComments` itself checks whether the footer loader exists.
        commentsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!isPreviousCommentsFetchInProgress && commentsAdapter.isHeaderLoaderEnabled &&
                    layoutManager.findFirstVisibleItemPosition() == 0
                ) {
                    checkAndLoadPreviousComments()
                    return
                }
                if (!isNextCommentsFetchInProgress &&
                    commentsAdapter.itemCount - 1 <= layoutManager.findLastVisibleItemPosition()
                ) {
                    checkAndLoadNextComments()
                }
            }
        })

        // The edit text calls back into `showSuggestions` and `hideSuggestions` through this
        // helper.
        commentInput.mentionHelper = this
        // Back clears focus from the input instead of passing the key on.
        commentInput.backKeyListener = (object : MentionsEditText.BackKeyListener {
            override fun onBackKeyPressed() {
                commentInput.clearFocus()
            }
        })
        configureTextChangeListenerForComment(commentInput)

        // Mirrors the add button for right-to-left layouts.
        if (ZCBaseUtil.isRTL(commentAddButton)) {
            commentAddButton.rotation = 180f
        }
        commentAddButtonViewSwitcher.background = ZCViewUtil.getCircleSelector(
            ContextCompat.getColor(mContext, R.color.white_ripple_color), true,
            ZCViewUtil.getGradientDrawable(ZCBaseUtil.getThemeColor(mContext), 1, -1)
        )
        commentAddButtonViewSwitcher.setOnClickListener(this)
        // The switcher starts enabled, so this call changes its state: it dims the button to 0.4
        // alpha and disables it until the text watcher sees non-blank text.
        updateEnableStateOfAddButton(false)

        // Reading the lazy property here creates the spinner, which then becomes the background of
        // the loader view.
        val loaderDrawable = addCommentLoaderDrawable
        findViewById<View>(R.id.add_comment_loader).background = loaderDrawable
        replyCloseIcon.setOnClickListener(this)

        val zcAndroidTheme: ZCAndroidTheme? = mContext.getZCAndroidTheme()
        if (zcAndroidTheme != null) {
            commentAddButton.setTextColor(zcAndroidTheme.textColorOnPrimary)
            loaderDrawable.setColorSchemeColors(zcAndroidTheme.textColorOnPrimary)
        }
    }

    /**
     * Waits 500 ms before showing the tooltip on the hidden anchor view above the input. The
     * horizontal offset is the device's large size, positive in right-to-left layouts and negative
     * otherwise. The maximum x offset is 10 dp.
     */
    fun showMentionOnBoardingMsg() {
        commentInputLayout.postDelayed({
            val tooltip: Tooltip = ZCViewUtil.getTooltipInstance(
                mContext,
                mContext.resources.getString(R.string.recordsummary_comment_mention_onboardingmsg),
                null
            )
            if (ZCBaseUtil.isRTL(mContext)) {
                tooltip.setXOffset(ZCBaseUtil.getDeviceLargeSize(mContext))
            } else {
                tooltip.setXOffset(-ZCBaseUtil.getDeviceLargeSize(mContext))
            }
            tooltip.setyOffset(ZCBaseUtil.dp2px(2, mContext))
            tooltip.maxXOffset = ZCBaseUtil.dp2px(10, mContext)
            tooltip.setTooltipColor(ContextCompat.getColor(mContext, R.color.comment_onboarding_tooltip_color))
            tooltip.setShadowColor(ContextCompat.getColor(mContext, R.color.tooltip_shadow_color))
            tooltip.setTooltipArrowMinOffsets(ZCBaseUtil.dp2px(8, mContext), 0)
            tooltip.show(findViewById<View>(R.id.dummy_anchor_view))
        }, 500L)
    }

    /**
     * The suggestions panel is a child added by `addView`. Here it is measured again after the
     * normal pass, with the input row's measured height passed as height already used. This keeps
     * the panel within the space left above the input.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val suggestionsLayout = this.suggestionsLayout
        if (suggestionsLayout != null) {
            val height = commentInputLayout.measuredHeight
            measureChildWithMargins(suggestionsLayout, widthMeasureSpec, 0, heightMeasureSpec, height)
        }
    }

    /**
     * The bottom edge goes to the anchor's top and the height to the measured height. For example,
     * with the anchor top at 900 and a measured height of 300, the panel is laid out from 600 to
     * 900. Layout runs only while the panel is visible.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val suggestionsLayout = this.suggestionsLayout
        if (suggestionsLayout != null && suggestionsLayout.visibility == View.VISIBLE) {
            // Places the suggestions list right above the anchor view.
            val lp = suggestionsLayout.layoutParams as EndAlignLayout.LayoutParams
            val bottom: Int = suggestionsAnchorView.top
            val left: Int = l + lp.leftMargin
            val top = bottom - suggestionsLayout.measuredHeight
            val right = left + suggestionsLayout.measuredWidth
            suggestionsLayout.layout(left, top, right, bottom)
        }
    }

    /**
     * Read-only mode hides the input row and the suggestion anchor and marks the adapter
     * read-only. Long press then only copies a comment.
     */
    fun setReadOnlyComments(isReadOnlyComments: Boolean) {
        this.isReadOnlyComments = isReadOnlyComments
        commentsAdapter.isReadOnly = isReadOnlyComments
        if (isReadOnlyComments) {
            commentInputLayout.visibility = View.GONE
            suggestionsAnchorView.visibility = View.GONE

        } else {
            commentInputLayout.visibility = View.VISIBLE
            suggestionsAnchorView.visibility = View.VISIBLE
        }
    }

    /**
     * Only `afterTextChanged` does work. Null, empty or whitespace-only text keeps the add button
     * disabled, and any other text enables it.
     */
    private fun configureTextChangeListenerForComment(input: ZCCustomEditText) {
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(
                editable: Editable?
            ) {
                if (!editable.isNullOrBlank()) {
                    updateEnableStateOfAddButton(true)
                } else {
                    updateEnableStateOfAddButton(false)
                }
            }
        })
    }

    /**
     * Does nothing when the requested state matches the current one, so typing does not reset the
     * colour and alpha on every keystroke. Enabled shows full alpha and disabled shows 0.4.
     */
    internal fun updateEnableStateOfAddButton(enable: Boolean) {
        if (enable != commentAddButtonViewSwitcher.isEnabled) {
            commentAddButton.setTextColor(ZCBaseUtilKt.getColorOnAppThemeColor(mContext))
            commentAddButtonViewSwitcher.isEnabled = enable
            if (enable) commentAddButton.alpha = 1f else commentAddButton.alpha = .4f
        }
    }

    /**
     * The add button posts only when the input is enabled and its text, trimmed of characters at
     * or below space, is not empty. The input stays disabled from the moment a post starts until
     * `onAddCommentActionCompleted`, which blocks double posts.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.add_comment_btn_container -> {
                val editable = commentInput.text
                if (commentInput.isEnabled && !editable.toString().trim { it <= ' ' }.isEmpty()) {
                    // Disables the button text view for 500 ms to absorb repeated taps.
                    disableFakeClick(commentAddButton)
                    // The mention spans are collected before the input is disabled and the panel
                    // hidden, while the spannable is still the one the user typed.
                    val content = getCommentContent(editable)

                    commentInput.isEnabled = false
                    // Child 1 of the switcher is the spinner, and `onAddCommentActionCompleted`
                    // switches back to child 0.
                    commentAddButtonViewSwitcher.displayedChild = 1
                    addCommentLoaderDrawable.start()
                    hideSuggestions()
                    // A null `selectedCommentForReply` posts a top-level comment. Otherwise the
                    // comment is posted as a reply to it.
                    dataHelper.postComment(content, selectedCommentForReply)

                }
            }
            // The close icon cancels the reply with animation and refreshes the selected comment's
            // parent row.
            R.id.reply_notification_close_icon -> finishReplyAction(
                true, true
            )
        }
    }

    /**
     * Copies the plain text, then turns each `MentionSpan` into a mention holding its user, start
     * offset and length. For example, a span from 3 to 7 becomes (user, 3, 4). Mentions are set
     * only when at least one span exists.
     */
    private fun getCommentContent(spannable: Spannable): ZCCommentContent {
        val content = ZCCommentContent(spannable.toString())
        val spannableLength = spannable.length
        val spans = spannable.getSpans(0, spannableLength, MentionSpan::class.java)
        if (spans.isNotEmpty()) {
            val mentions: MutableList<ZCCommentMention> = ArrayList()
            for (span in spans) {
                val start = spannable.getSpanStart(span)
                val user = span.mentionedUser
                mentions.add(ZCCommentMention(user, start, spannable.getSpanEnd(span) - start))
            }
            content.setMentions(mentions)
        }
        return content
    }

    /**
     * Re-enables the view after 500 ms whatever happens in between.
     */
    private fun disableFakeClick(view: View) {
        view.isEnabled = false
        view.postDelayed({ view.setEnabled(true) }, 500)
    }

    /**
     * Hides the banner if it is shown, clears the selected flag and drops the reply target. The
     * close icon passes (true, true). A successful post passes (false, false), because its own
     * notify calls rebind the affected rows.
     */
    private fun finishReplyAction(
        useAnimation: Boolean, notifyAdapter: Boolean
    ) {

        if (replyNotificationContainer.visibility != GONE) {
            changeVisibilityOfReplyNotification(GONE, useAnimation)
        }
        if (selectedCommentForReply != null) {
            selectedCommentForReply!!.isSelected = false
            if (notifyAdapter) {
                val parentPosition = commentsAdapter.getParentCommentAdapterPosition(
                    selectedCommentForReply!!
                )
                if (notifyAdapter && parentPosition != -1) {
                    commentsAdapter.notifyItemChanged(parentPosition)
                }
            }
            selectedCommentForReply = null
        }
    }

    /**
     * Handles taps from both adapters by view id. For "view replies", the button's tag holds the
     * fetch direction. The parent is marked as loading and rebound, then replies are requested.
     * `onReplyCommentsFetchCompleted` later clears the loading state. When offline, only a toast
     * is shown.
     */
    override fun onItemClick(
        view: View, position: Int, action: Int, viewHolder: RecyclerView.ViewHolder
    ) {
        when (view.id) {
            R.id.view_reply_btn -> {
                if (!ZCBaseUtil.isNetworkAvailable(mContext)) {
                    showNetworkErrorToast()
                    return
                }
                val comment = commentsAdapter.getParentComment(position)
                val fetchType = view.tag as? ZCCommentFetchType
                if (comment != null && fetchType != null) {
                    commentsAdapter.onReplyFetchStatusChanged(comment, fetchType, true)
                    commentsAdapter.notifyItemChanged(position)
                    dataHelper.loadComments(comment, fetchType)
                }
            }

            R.id.reply_btn -> {
                doReplyToComment(position, commentsAdapter.getComment(position))
            }

            // Inserts the user's display name at the cursor with a `MentionSpan` in the theme text
            // colour. `getCommentContent` later reads that span.
            R.id.suggestions_user_item_layout -> {
                val user = suggestionsAdapter.getUser(position)
                if (user != null) {
                    commentInput.insertMentionAtCursor(
                        user.getDisplayName(),
                        MentionSpan(user, ZCBaseUtilKt.getThemeTextColor(mContext))
                    )
                }
            }
        }
    }

    /**
     * Tapping the comment already being replied to does nothing. Tapping another one clears the
     * old selection first. The keyboard is asked to show at once. The banner, the selected flag,
     * the full refresh and the scroll wait 150 ms. `notifyDataSetChanged` is used because the
     * previously selected row can be anywhere in the list.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun doReplyToComment(position: Int, comment: ZCComment?) {
        if (selectedCommentForReply != null) {
            if (selectedCommentForReply == comment) {
                return
            }
            selectedCommentForReply!!.isSelected = false
            selectedCommentForReply = null
        }
        if (comment == null) {
            return
        }
        selectedCommentForReply = comment
        replyNotificationTextview.text = (mContext.resources.getString(
            R.string.recordsummary_comment_replyingto
        ) + " " + comment.author.displayName)
        if (!commentInput.hasFocus()) {
            commentInput.requestFocus()
        }

        var delay: Long = 150
        changeKeyboardVisibility(commentInput, true)
        commentInputLayout.postDelayed({
            if (replyNotificationContainer.visibility != VISIBLE) {
                changeVisibilityOfReplyNotification(VISIBLE, true)
            }
            if (selectedCommentForReply != null) {
                selectedCommentForReply!!.isSelected = true
            }
            commentsAdapter.notifyDataSetChanged()
            commentsRecyclerView.smoothScrollToPosition(position)
        }, delay)
    }

    /**
     * Animates the banner's layout height instead of toggling it instantly. Hiding runs from the
     * current height to 0, then sets GONE on end or cancel. Showing runs from 0 to the measured
     * height and sets VISIBLE when it starts. For example, a 48 px banner goes 48 to 0 and later 0
     * to 48.
     */
    private fun changeVisibilityOfReplyNotification(
        requestVisibility: Int, useAnimation: Boolean
    ) {
        if (replyNotificationContainer.visibility == requestVisibility) {
            return
        }

        if (!useAnimation) {
            replyNotificationContainer.visibility = requestVisibility
            return
        }
        val valueAnimator = ValueAnimator()
        valueAnimator.duration = 175L

        valueAnimator.addUpdateListener { animator ->
            val layoutParams = replyNotificationContainer.layoutParams
            layoutParams.height = animator.animatedValue as Int
            replyNotificationContainer.requestLayout()
        }

        if (requestVisibility == GONE) {

            valueAnimator.interpolator = AccelerateInterpolator()
            var startValue = replyNotificationContainer.height
            valueAnimator.setIntValues(startValue, 0)

            valueAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    onAnimationFinished()
                }

                override fun onAnimationEnd(animation: Animator) {
                    onAnimationFinished()
                }

                private fun onAnimationFinished() {
                    replyNotificationContainer.visibility = GONE
                    // Measures again at the input's width as AT_MOST, with an unspecified height,
                    // so `measuredHeight` holds the content height for the next show, which reads
                    // it.
                    replyNotificationContainer.measure(
                        MeasureSpec.makeMeasureSpec(commentInputLayout.measuredWidth, MeasureSpec.AT_MOST), 0
                    )
                }
            })
        } else {
            // A banner that was never laid out or has no measured height is measured first, so the
            // show animation does not run from 0 to 0.
            if (!replyNotificationContainer.isLaidOut || replyNotificationContainer.measuredHeight <= 0) {
                replyNotificationContainer.measure(
                    MeasureSpec.makeMeasureSpec(commentInputLayout.measuredWidth, MeasureSpec.AT_MOST), 0
                )
            }
            valueAnimator.setIntValues(0, replyNotificationContainer.measuredHeight)
            valueAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    replyNotificationContainer.visibility = VISIBLE
                }
            })
        }
        valueAnimator.start()
    }

    private fun changeKeyboardVisibility(view: View, isVisible: Boolean) {
        if (isVisible) {
            mInputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        } else {
            mInputManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Works only on a comment body, when no reply is in progress and the suggestions panel is
     * hidden. Read-only mode, or a comment that cannot be deleted, copies the text at once.
     * Otherwise the comment is highlighted and a popup offers Copy (index 0) and a red Delete
     * (index 1). The position info is captured at press time for a later delete.
     */
    override fun onItemLongClick(
        view: View, position: Int, viewHolder: RecyclerView.ViewHolder, clickPoint: PointF
    ): Boolean {
        return if (view.id == R.id.comment_layout && selectedCommentForReply == null && !isSuggestionsShowing) {
            val itemPositionInfo = commentsAdapter.getItemPositionInfo(position)
            // A row with no comment, such as a loader, does not consume the long press.
            val comment = commentsAdapter.getComment(position) ?: return false
            if (!isReadOnlyComments && comment.isDelelteAllowed) {
                comment.isSelected = true
                commentsAdapter.notifyItemChanged(position)

                val items: MutableList<Any> = ArrayList()
                items.add(mContext.getResources().getString(R.string.ui_label_copy))

                val deleteLabel = mContext.getResources().getString(R.string.ui_label_delete)
                val deleteText = SpannableString(deleteLabel)
                var color: Int = ContextCompat.getColor(mContext, R.color.comment_delete_redcolor)
                deleteText.setSpan(
                    ForegroundColorSpan(color), 0, deleteText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                items.add(deleteText)
                val popupBuilder: ListPopUpWindow.Builder = ListPopUpWindow.Builder()
                popupBuilder.backgroundColor = (
                    ContextCompat.getColor(
                        mContext, R.color.comment_action_popup_background_color
                    )
                )
                popupBuilder.popupWidth = (
                    mContext.getResources()
                        .getDimension(R.dimen.popup_max_width).toInt()
                )
                val popupWindow = ListPopUpWindow(mContext, items, popupBuilder)
                popupWindow.setOnItemClickListener(AdapterView.OnItemClickListener { parent: AdapterView<*>?, itemView: View?, selectedPosition: Int, id: Long ->
                    popupWindow.dismiss()
                    when (selectedPosition) {
                        0 -> copyCommentToClipBoard(comment)
                        1 -> deleteComment(comment, itemPositionInfo)
                    }
                })
                val location = IntArray(2)
                view.getLocationInWindow(location)
                val x1 = clickPoint.x.toInt()
                val extraPadding = ZCBaseUtil.dp2px(20, mContext)
                // A touch in the right half of the row places the popup to its left. For example,
                // with width 1000 and touch x 700, 700 > 300 gives x = 700 minus the popup width
                // and 20 dp. A touch at x 200 gives x = 200 plus 20 dp.
                val x = if (clickPoint.x > view.width - clickPoint.x) {
                    x1 - (popupWindow.width + extraPadding)
                } else {
                    x1 + extraPadding
                }


                val y = (location[1] + clickPoint.y).toInt()
                // Dismissing the popup in any way clears the highlight set above.
                popupWindow.setOnDismissListener {
                    comment.isSelected = false
                    commentsAdapter.notifyItemChanged(position)
                }
                popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y)
                true
            } else {
                copyCommentToClipBoard(comment)
                true
            }
        } else {
            false
        }
    }

    /**
     * The confirmation text depends on whether the comment is a reply, a parent that has replies,
     * or a plain comment. The positive button gets its own listener, so it dismisses the dialog
     * itself. The position info is stored under the comment id before the request, because
     * `onCommentDeleteResultReceived` needs it to remove rows. Deleting the same id twice keeps
     * only the latest entry.
     */
    private fun deleteComment(comment: ZCComment, itemPositionInfo: ExpandableItemPositionInfo) {
        val message: String = if (ZCComment.isReplyComment(comment)) {
            mContext.resources.getString(
                R.string.recordsummary_comment_deletereply_confirmmsg
            )
        } else if (comment.totalRepliesCount > 0) {
            mContext.resources.getString(
                R.string.recordsummary_comment_deletecommentandreply_confirmmsg
            )
        } else {
            mContext.resources.getString(
                R.string.recordsummary_comment_deletecomment_confirmmsg
            )
        }
        val dialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
            mContext, "", message, mContext.resources.getString(R.string.ui_label_delete)
        )
        val deleteBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        deleteBtn.setOnClickListener { v: View? ->
            dialog.dismiss()
            pendingDeletions.put(comment.commentId, itemPositionInfo)
            dataHelper.deleteComment(comment)
        }
    }

    /**
     * Copies the display value when it exists and the raw value otherwise, then shows a
     * confirmation toast.
     */
    private fun copyCommentToClipBoard(comment: ZCComment) {
        var textValue = comment.content.displayValue
        if (textValue == null) {
            textValue = comment.content.value
        }
        val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText(mContext.getString(
            R.string.recordsummary_comment_commentlabel), textValue
        )
        clipboard.setPrimaryClip(clipData)
        ZCToast.makeText(
            mContext,
            mContext.resources.getString(R.string.recordsummary_comment_copiedmsg),
            Toast.LENGTH_SHORT
        ).show()
    }


    /**
     * Back first takes focus away from the input, and only a second back reaches the parent
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && commentInput.hasFocus()) {
            commentInput.clearFocus()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Returns early while a request is running or when no footer loader exists. When offline, the
     * footer shows its retry child (1). When online, it shows the loader child (0), sets the flag
     * and requests the next page with no parent comment.
     */
    private fun checkAndLoadNextComments() {
        if (isNextCommentsFetchInProgress || !commentsAdapter.isFooterLoaderEnabled) return
        if (!ZCBaseUtil.isNetworkAvailable(mContext)) {
            commentsFooterLoaderView.displayedChild = 1
        } else {
            commentsFooterLoaderView.displayedChild = 0
            isNextCommentsFetchInProgress = true
            dataHelper.loadComments(null, ZCCommentFetchType.NEXT)
        }
    }

    /**
     * Mirrors `checkAndLoadNextComments` for the header loader and PREVIOUS pages.
     */
    private fun checkAndLoadPreviousComments() {
        if (isPreviousCommentsFetchInProgress || !commentsAdapter.isHeaderLoaderEnabled) return
        if (!ZCBaseUtil.isNetworkAvailable(mContext)) {
            commentsHeaderLoaderView.displayedChild = 1
        } else {
            commentsHeaderLoaderView.displayedChild = 0
            isPreviousCommentsFetchInProgress = true
            dataHelper.loadComments(null, ZCCommentFetchType.PREVIOUS)
        }
    }

    /**
     * Any fetch type can add or remove the loaders: a footer only while newer comments exist, a
     * header only while older ones exist. NEXT appends. PREVIOUS prepends, then scrolls to the
     * added count plus the header count so the row shown before stays in view. For example, 10
     * added with 1 header scrolls to 11. DEFAULT sets whether groups start expanded, then appends
     * and tries the highlight scroll.
     */
    fun onCommentsFetchCompleted(
        comments: List<ZCComment>?,
        hasNextComments: Boolean,
        hasPreviousComments: Boolean,
        commentFetchType: ZCCommentFetchType
    ) {
        val isDefaultLoad =
            commentFetchType == ZCCommentFetchType.DEFAULT
        if (isDefaultLoad) {
            // Groups start expanded only for the threaded and combined display types.
            commentsAdapter.isGroupExpandedByDefault = (
                zcConversation.displayType == ZCCommentDisplayType.THREADED_VIEW || zcConversation.displayType == ZCCommentDisplayType.COMBINED_VIEW
            )
            updateRecyclerVisibility()
        }
        if (hasNextComments) {
            if (!commentsAdapter.isFooterLoaderEnabled) {
                commentsAdapter.setFooterLoaderView(commentsFooterLoaderView, true)
            }
        } else {
            commentsAdapter.setFooterLoaderView(null, true)
        }
        if (hasPreviousComments) {
            if (!commentsAdapter.isHeaderLoaderEnabled) {
                commentsAdapter.setHeaderLoaderView(commentsHeaderLoaderView, true)
            }
        } else {
            commentsAdapter.setHeaderLoaderView(null, true)
        }
        if (commentFetchType === ZCCommentFetchType.NEXT) {
            commentsAdapter.addComments(comments, true)
            isNextCommentsFetchInProgress = false
        } else if (commentFetchType === ZCCommentFetchType.PREVIOUS) {
            val count = commentsAdapter.addCommentsAtTop(comments, true)
            layoutManager.scrollToPosition(count + commentsAdapter.getHeaderCount())
            isPreviousCommentsFetchInProgress = false
        } else if (commentFetchType === ZCCommentFetchType.DEFAULT) {
            commentsAdapter.addComments(comments, true)
            if (isDefaultLoad && comments != null) {
                scrollToHighlightedCommentIfRequired()
            }
        }
    }

    /**
     * The loading state is cleared first, even when `repliesToAdd` is null. PREVIOUS works from
     * the parent row and other types from the parent's last reply row. A missing row (-1) stops
     * here. A DEFAULT load where the comment reports 0 available replies expands the group through
     * the adapter instead of sending insert notifications.
     */
    fun onReplyCommentsFetchCompleted(
        comment: ZCComment, repliesToAdd: List<ZCComment>?, fetchType: ZCCommentFetchType
    ) {
        commentsAdapter.onReplyFetchStatusChanged(comment, fetchType, false)
        repliesToAdd ?: return
        val positionToNotify = if (fetchType == ZCCommentFetchType.PREVIOUS) {
            commentsAdapter.getParentCommentAdapterPosition(comment)
        } else {
            commentsAdapter.getLastChildAdapterPosition(comment)
        }

        if (positionToNotify == -1) {
            return
        }
        if (fetchType == ZCCommentFetchType.DEFAULT && comment.getAvailableRepliesCount() == 0) {
            commentsAdapter.expandGroupOnRepliesLoaded(positionToNotify)
        } else if (fetchType == ZCCommentFetchType.PREVIOUS) {
            // The row just below the parent is the control for earlier replies. If more remain, it
            // is rebound and replies go after it. Otherwise it is removed and replies take its
            // place. For example, with the parent at 4 and 3 replies: with more remaining, row 5
            // changes, rows 6 to 8 are inserted and the list scrolls to 9. With none remaining, 5
            // is removed, rows 5 to 7 are inserted and the list scrolls to 8.
            var positionStart = positionToNotify + 1
            if (comment.hasPreviousReplies) {
                commentsAdapter.notifyItemChanged(positionStart)
                positionStart += 1
            } else {
                commentsAdapter.notifyItemRemoved(positionStart)
            }

            commentsAdapter.notifyItemRangeInserted(positionStart, repliesToAdd.size)
            layoutManager.scrollToPosition(positionStart + repliesToAdd.size)
        } else {
            // Rebinds the former last reply and inserts the new replies directly after it.
            commentsAdapter.notifyItemChanged(positionToNotify)
            commentsAdapter.notifyItemRangeInserted(positionToNotify + 1, repliesToAdd.size)
        }
    }

    /**
     * Scans every row from the top and skips rows without a comment, such as loaders. On a match
     * past the header rows, it scrolls one row earlier with an 18 dp offset. For example, with 1
     * header and a match at 5, it scrolls to 4. A match at 1 gives 1 - 1 = 0, which is not above
     * 0, so it scrolls to 1 with no offset. No match means no scroll.
     */
    private fun scrollToHighlightedCommentIfRequired() {
        val highlightId = commentIdToHighlight ?: return
        val itemCount = commentsAdapter.itemCount

        var position = 0
        var matchedPosition = -1
        var offset = 0
        while (position < itemCount) {
            val comment = commentsAdapter.getComment(position)
            if (comment == null) {
                position++
                continue
            }
            if (comment.commentId == highlightId) {
                matchedPosition = position
                if (matchedPosition - commentsAdapter.getHeaderCount() > 0) {
                    matchedPosition -= 1

                    // add some offset to give bit space above the comment
                    offset = ZCBaseUtil.dp2px(18, mContext)
                }
                break
            }
            position++
        }
        if (matchedPosition != -1) {
            layoutManager.scrollToPositionWithOffset(matchedPosition, offset)
        }
    }

    /**
     * Inflated with the list as parent only for layout params, not attached. Child 0 is the
     * spinner and child 1 the retry view, which matches how the `checkAndLoad...` methods switch
     * them. Retry runs the given load only when online and then forces the spinner back. When
     * offline, it shows a toast instead.
     */
    private fun getHeaderFooterLoaderView(function: () -> Unit): ViewSwitcher {
        var loaderView: ViewSwitcher = LayoutInflater.from(mContext).inflate(
            R.layout.footer_loadmore_viewswitcher, commentsRecyclerView, false
        ) as ViewSwitcher
        loaderView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val retryTextView = loaderView.findViewById<TextView>(R.id.retryTextView)
        retryTextView.setTextColor(ZCBaseUtilKt.getThemeTextColor(mContext))
        loaderView.findViewById<View>(R.id.retryLayout).setOnClickListener {
            if (ZCBaseUtil.isNetworkAvailable(mContext)) {
                function()
                loaderView.displayedChild = 0
            } else {
                showNetworkErrorToast()
            }
        }
        return loaderView
    }

    private fun showNetworkErrorToast() {
        ZCToast.makeText(
            mContext, mContext.resources.getString(R.string.commonerror_nonetwork), Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The input and button are restored first in every case. A failed post keeps the typed text
     * and the reply target, so the user can send again, and shows an error only when asked to.
     * Success clears the text, which disables the button through the watcher, and ends the reply
     * mode without animation.
     */
    fun onAddCommentActionCompleted(
        addedComment: ZCComment?, parentComment: ZCComment?,
        shouldShowErrorMessage: Boolean
    ) {
        commentInput.isEnabled = true
        commentAddButtonViewSwitcher.displayedChild = 0
        addCommentLoaderDrawable.stop()

        if (addedComment == null) {
            if (shouldShowErrorMessage) {
                ZCBaseUtil.showAlertDialog(
                    mContext, mContext.resources.getString(
                        R.string.commonerror_erroroccured
                    ), ""
                )
            }
            return
        }

        updateRecyclerVisibility()

        commentInput.text.clear()
        finishReplyAction(false, false)

        // Add or append
        val runnable: Runnable
        val scrollToPosition: Int
        if (parentComment != null) {
            // For a reply: `flatPosition` is the parent's last reply row and `layoutPosition` is
            // the last row before the footers. If that reply row is fully visible there is no
            // scroll (-1). Otherwise the list scrolls to the smaller of `layoutPosition` and
            // `flatPosition + 2`. For example, with `flatPosition` 7 and `layoutPosition` 20, it
            // scrolls to 9.
            val firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()
            val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
            val flatPosition = commentsAdapter.getLastChildAdapterPosition(parentComment)
            val position = commentsAdapter.getParentCommentAdapterPosition(parentComment)
            // Position of the last comment item, excluding footers
            val layoutPosition = commentsAdapter.itemCount - commentsAdapter.getFooterCount() - 1
            if (position == -1 || flatPosition == -1) {
                return
            }

            // Scroll near the last reply of the parent if it is not fully visible
            val updatePostFunction: Int = if (flatPosition <= lastVisibleItem && flatPosition >= firstVisibleItem) {
                -1
            } else {
                scrollToPosition = layoutPosition.coerceAtMost(flatPosition + 2)
                layoutManager.scrollToPosition(scrollToPosition)
                scrollToPosition
            }
            // Runs 16 ms later, about one frame at 60 Hz. It rebinds the parent row when that row
            // differs from the last reply row, rebinds the last reply and announces a new row
            // after it. The reply is not added to the adapter here; only notifications are sent.
            // When the earlier scroll went to the last row, for example 20 with `flatPosition` 19,
            // the new row is also scrolled into place.
            runnable = Runnable {
                if (position != flatPosition) {
                    commentsAdapter.notifyItemChanged(position)
                }
                commentsAdapter.notifyItemChanged(flatPosition)
                commentsAdapter.notifyItemInserted(flatPosition + 1)
                if (layoutPosition == updatePostFunction) {
                    layoutManager.scrollToPositionWithOffset((flatPosition + 1), -1)
                }
            }
            commentsRecyclerView.postDelayed(runnable, 16)
        } else {
            // For a top-level comment: scrolls to the last row before the footers, and one frame
            // later adds the comment to the adapter and scrolls again with an offset of -1.
            val position = commentsAdapter.itemCount - commentsAdapter.getFooterCount() - 1
            if (position > 0) {
                commentsRecyclerView.scrollToPosition(position)
            }
            val r = Runnable {
                commentsAdapter.addComment(addedComment, true)
                layoutManager.scrollToPositionWithOffset(position, -1)
            }
            commentsRecyclerView.postDelayed(r, 16)
        }
    }

    /**
     * The pending entry is removed whether or not the delete worked. A result with no entry, or a
     * failed delete, changes nothing. `index` is the number of visible rows before the group.
     */
    fun onCommentDeleteResultReceived(comment: ZCComment, isDeleted: Boolean) {
        val itemPositionInfo = pendingDeletions[comment.commentId]
        pendingDeletions.remove(comment.commentId)
        if (isDeleted && itemPositionInfo != null) {
            updateRecyclerVisibility()
            val index = commentsAdapter.getVisibleItemCountTillGroupIndex(
                itemPositionInfo.groupPosition
            )
            var startIndex = index
            var itemCount = 1
            // A reply removes one row at index + childPosition + 1, where the 1 skips the parent
            // row. For example, group row 4 and child 2 give row 7. A parent removes itself and
            // all its reply rows, for example rows 4 through 7 (4 rows), and is also removed from
            // the adapter data.
            if (itemPositionInfo.childPosition != -1) {
                startIndex = index + itemPositionInfo.childPosition + 1
            } else {
                itemCount = 1 + (commentsAdapter.getLastChildAdapterPosition(index) - index)
                commentsAdapter.removeCommentAt(itemPositionInfo.groupPosition)
            }

            commentsAdapter.notifyItemRangeRemoved(startIndex, itemCount)
        }
    }

    /**
     * A null or empty result hides the panel. Otherwise the list replaces the loader.
     */
    fun onUserSuggestionsFetched(users: List<ZCUser>?) {
        if (users == null || users.isEmpty()) {
            hideSuggestions()
            return
        }

        suggestionsAdapter.updateUsers(users)
        suggestionsRecyclerView?.visibility = VISIBLE
        suggestionLoader?.visibility = View.GONE
    }

    /**
     * Stays true during the hide slide until its end listener sets GONE.
     */
    private val isSuggestionsShowing: Boolean
        get() = suggestionsLayout != null && suggestionsLayout!!.visibility == VISIBLE

    /**
     * Uses the conversation's total count, not the adapter's item count, to choose between the
     * list and the empty message.
     */
    private fun updateRecyclerVisibility() {
        if (zcConversation.totalCommentsCount > 0) {
            commentsRecyclerView.setVisibility(VISIBLE)
            noCommentsTextView.setVisibility(GONE)
        } else {
            commentsRecyclerView.setVisibility(GONE)
            noCommentsTextView.setVisibility(VISIBLE)
        }
    }

    /**
     * Builds the panel once and adds it as the last child, so it draws above the list. It is later
     * measured in `onMeasure` and placed in `onLayout`. The loader and the list both start GONE,
     * and `showSuggestions` chooses between them. The layout-change listener animates height
     * changes at a fixed bottom. For example, at b = 900, going from height 300 to 200 moves the
     * top from 600 to 700.
     */
    private fun prepareSuggestionLayout() {
        if (suggestionsLayout != null) {
            return
        }
        val layout = LayoutInflater.from(mContext)
            .inflate(R.layout.mention_suggestions_layout, this, false) as ViewGroup
        suggestionsLayout = layout
        suggestionsContainer =
            layout.findViewById(R.id.suggestions_container)
        suggestionLoader = layout.findViewById(R.id.suggestions_loader)
        suggestionsRecyclerView = layout.findViewById(
            R.id.suggestions_recyclerview
        )
        val drawable = ZCViewUtil.getDividerDrawable(
            ContextCompat.getColor(mContext, R.color.comment_suggestions_list_divider),
            -1
        )
        val divider = RecyclerViewItemDecoration(
            mContext, 1, drawable
        )
        val lp = layout.layoutParams as EndAlignLayout.LayoutParams
        if (lp !is EndAlignLayout.LayoutParams) {
            layout.layoutParams = EndAlignLayout.LayoutParams(
                lp
            ).apply {
                isIgnoreSuperMeasure = true
            }
        }
        suggestionLoader?.visibility = View.GONE
        suggestionsRecyclerView?.apply {
            layoutManager = LinearLayoutManager(mContext)
            addItemDecoration(divider)
            visibility = View.GONE
            adapter = suggestionsAdapter
        }

        val listener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                layout: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int
            ) {
                val oldHeight = oldB - oldT
                val newHeight = b - t
                if (oldHeight == newHeight) {
                    return
                }
                // Animate the top edge from the old height to the new one, keeping the bottom fixed
                suggestionChangeAnimator.target = layout
                suggestionChangeAnimator.setIntValues(
                    (b - oldHeight), (b - newHeight)
                )
                suggestionChangeAnimator.start()
            }
        }

        suggestionsContainer?.addOnLayoutChangeListener(listener)
        addView(layout)
    }

    /**
     * Does nothing when offline. Otherwise it requests suggestions for the query, builds the panel
     * if needed and makes it visible. A panel already laid out slides back from its current
     * translation, undoing a hide in progress. The last list stays visible during the new fetch.
     * The loader shows only while the adapter holds no users.
     */
    override fun showSuggestions(query: String) {
        if (!ZCBaseUtil.isNetworkAvailable(mContext)) {
            return
        }
        dataHelper.getUserSuggestions(query)
        prepareSuggestionLayout()
        val layout = suggestionsContainer
        if (layout != null) {
            val height = layout.measuredHeight
            if (layout.isLaidOut && height > 0) {
                // Animate the container back to its resting position
                suggestionShowAnimator.target = suggestionsContainer
                suggestionShowAnimator.setFloatValues(layout.translationY, 0f)
                suggestionShowAnimator.start()
            }

            suggestionsLayout?.visibility = VISIBLE
            if (suggestionsAdapter.getUsersCount() > 0) {
                suggestionLoader?.visibility = View.GONE
                suggestionsRecyclerView?.visibility = VISIBLE
            } else {
                // While typing we show the loader till we
                // fetch and load the suggestions list
                suggestionLoader?.visibility = VISIBLE
                suggestionsRecyclerView?.visibility = View.GONE
            }
        }
    }

    /**
     * Returns at once when the panel is already GONE, and does nothing before the panel exists.
     * Otherwise it slides the container down by its own measured height. The hide animator's end
     * listener then sets the panel GONE.
     */
    override fun hideSuggestions() {
        val container = suggestionsLayout
        if (container != null && container.visibility == GONE) {
            return
        }

        val layout = suggestionsContainer
        if (layout != null) {
            suggestionHideAnimator.target = layout
            suggestionHideAnimator.setFloatValues(
                layout.translationY, layout.measuredHeight.toFloat()
            )
            suggestionHideAnimator.start()
        }
    }

    /**
     * Insets the divider under each row by row type. The margins are read from the adapter once,
     * at construction. The right-to-left direction is found on the first `changeBounds` call and
     * cached.
     */
    private class CommentsItemDecoration(
        private val adapter: CommentsAdapter, context: Context, divider: Drawable
    ) : RecyclerViewItemDecoration(context, 1, divider) {
        private var childItemLeftMargin = 0
        private var parentItemLeftMargin = 0
        private var isRTL = false
        private var isRTLFound = false

        init {
            setHasCustomDividers(true)
            childItemLeftMargin = adapter.childCommentLeftMargin
            parentItemLeftMargin = adapter.parentCommentLeftMargin
        }

        /**
         * `position` is treated as an index among the list's attached children. A row followed by
         * another child row is inset by the child margin. A parent row whose position info has
         * group info is inset by the parent margin. A row with no next child gets no inset. In
         * right-to-left layouts the inset is taken from the right edge; otherwise the left edge is
         * set to it.
         */
        override fun changeBounds(view: View, position: Int, parent: RecyclerView, bounds: Rect) {
            if (!isRTLFound) {
                isRTLFound = true
                isRTL = ZCBaseUtil.isRTL(parent)
            }
            val itemCount = parent.childCount
            var padding = 0
            val current = parent.getChildViewHolder(view)
            val nextPosition = position + 1
            if (nextPosition < itemCount) {
                val next = parent.getChildViewHolder(parent.getChildAt(nextPosition))
                if (adapter.isChildViewType(current.itemViewType) && adapter.isChildViewType(
                        next.itemViewType
                    )
                ) {
                    // add divider padding for child comments
                    padding = childItemLeftMargin
                } else if (adapter.isParentViewType(current.itemViewType)) {
                    // To show divider next to start of comment container for parent comments.
                    val itemPositionInfo = adapter.getItemPositionInfo(current.adapterPosition)
                    if (itemPositionInfo.groupInfo != null) {
                        padding = parentItemLeftMargin
                    }
                }
            }

            // set right padding for rtl layout and left for ltr layout
            if (isRTL) {
                bounds.right -= padding
            } else {
                bounds.left = padding
            }
        }

        /**
         * While the item animator runs, a divider draws only for rows at least 95% opaque, so rows
         * that are fading in or out draw none.
         */
        override fun canDrawDivider(parent: RecyclerView, view: View, position: Int): Boolean {
            val viewHolder = parent.getChildViewHolder(view)
            if (adapter.isDividerEnabled(viewHolder)) {
                val animator = parent.itemAnimator
                if (animator != null && animator.isRunning) {
                    // While items animate, skip dividers of views that are not yet nearly opaque
                    return view.alpha >= .95f
                }
                return true
            }
            return false
        }

        /**
         * Runs only when `canScrollVertically` is false for the list. It draws a divider over the
         * last attached child only when that child is selected and is the adapter's final item.
         */
        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            if (canScrollVertically(parent)) {
                return
            }
            val childCount = parent.childCount
            if (childCount > 0) {
                val lastPosition = childCount - 1
                val view = parent.getChildAt(lastPosition)
                if (!view.isSelected || parent.getChildAdapterPosition(view) != adapter.itemCount - 1) {
                    return
                }
                drawDivider(canvas, parent, view, lastPosition)
            }
        }
    }
}
