/*
 * Shows and manages the comment thread of one record in a report. The fragment takes the report
 * and record from shared user objects and a config from its arguments or the activity intent,
 * passes them to a CommentsViewModel, and registers itself as the CommentsLayout's data helper.
 * User actions in the layout come back through the CommentsDataHelper methods, which build async
 * properties and call the view model. Results arrive as observed events and are routed back into
 * the layout. The conversation object is shared by the view model, the layout and the record, and
 * the record's comment count and conversation link are synced on stop and destroy.
 */
package com.zoho.creator.ui.report.base.comments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.model.conversation.ZCComment
import com.zoho.creator.framework.model.conversation.ZCCommentContent
import com.zoho.creator.framework.model.conversation.ZCCommentFetchType
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.base.common.removeDuplicates
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil

/**
 * Acts as the bridge between CommentsLayout, which calls the overridden loading, posting, deleting
 * and suggestion methods, and CommentsViewModel, whose events feed results back to the layout.
 */
class CommentsFragment : ZCFragment(), CommentsDataHelper {

    private lateinit var fragmentView : View
    private lateinit var commentsLayout : CommentsLayout
    private lateinit var viewModel : CommentsViewModel
    private lateinit var mActivity : AppCompatActivity

    /**
     * Title updates are skipped while this is null, so the title reaches a container only after
     * setContainerImpl has supplied one.
     */
    private var containerImpl : CommentsFragmentContainerHelper? = null

    /**
     * Limits the mention onboarding message to once per fragment instance, even though every
     * successful fetch calls showOnBoardingIfRequired.
     */
    private var mentionOnBoardingMsgIsShown : Boolean = false

    fun setContainerImpl(containerImpl : CommentsFragmentContainerHelper?){
        this.containerImpl = containerImpl
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be an AppCompatActivity, because this cast throws for any other activity
        // type.
        mActivity = activity as AppCompatActivity
        // The view model is scoped to this fragment and can outlive the view, which is why
        // onViewCreated checks isInitialized before loading anything.
        viewModel = ViewModelProvider(this).get(CommentsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        fragmentView = inflater.inflate(R.layout.comments_fragment_layout, container, false)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        commentsLayout = fragmentView.findViewById(R.id.comments_layout_continer)
        if (viewModel.isInitialized().not()){
            //Fetching report and record from the shared user objects
            val zcReport = ZCBaseUtil.getUserObject("ZCReportKey")
            val zcRecord = ZCBaseUtil.getUserObject("ZCRecordCommentsKey")

            //Initializing config
            var config = arguments?.getParcelable<CommentsConfig>("COMMENTS_CONFIG")
            if (config == null){
                config = mActivity.intent.getParcelableExtra("COMMENTS_CONFIG")
                if (config == null){
                    config = CommentsConfig()
                }
            }

            // If either shared object is missing or has the wrong type, no data is set, no
            // observers are registered and the layout's visibility is left unchanged.
            if (zcRecord is ZCRecord && zcReport is ZCReport){
                viewModel.setData(zcReport, zcRecord, config)
                initializeViewsAndObservers()
                loadComments(null, ZCCommentFetchType.DEFAULT)
            }
        }else{
            //ViewModel already Initialized
            initializeViewsAndObservers()
            // On view re-creation the layout is rebuilt from the cached conversation with a
            // DEFAULT fetch type, and no new request is made.
            commentsLayout.onCommentsFetchCompleted(viewModel.zcConversation.comments, viewModel.zcConversation.hasMoreComments, viewModel.zcConversation.hasPreviousComments, ZCCommentFetchType.DEFAULT)
        }
    }

    private fun initializeViewsAndObservers(){
        // Links the record to the same conversation instance the layout uses; onDestroy removes
        // the link again.
        viewModel.zcRecord.conversation = viewModel.zcConversation
        commentsLayout.dataHelper = this
        commentsLayout.zcConversation = viewModel.zcConversation
        commentsLayout.setReadOnlyComments(viewModel.zcReport.isReadOnlyComments)
        if (viewModel.config.commentId != null){
            commentsLayout.commentIdToHighlight = viewModel.config.commentId
        }
        commentsLayout.visibility = View.VISIBLE

        registerObeservers()
        updateTitle()
    }

    override fun reloadComponent() {
        //Do Nothing
    }

    override fun loadComments(
        comment: ZCComment?,
        fetchType: ZCCommentFetchType
    ) {
        // Picks the action id from two inputs. For example, a non-DEFAULT fetch for a reply thread
        // (comment not null) gives 12007, and a DEFAULT fetch of top-level comments gives 12001.
        val isLoadMore = (fetchType != ZCCommentFetchType.DEFAULT)
        // Replies use their own action ids, separate from top-level comments
        val actionId = if (comment != null){
            if (isLoadMore) 12007 else 12006
        }else{
            if (isLoadMore) 12002 else 12001
        }
        val asyncProperties = asyncProperties(viewModel){
            actionID = actionId
        }
        viewModel.fetchComments(comment, fetchType, asyncProperties)
    }

    override fun postComment(
        content: ZCCommentContent,
        comment: ZCComment?
    ) {
        val asyncProperties = asyncProperties(viewModel){
            // With showLoading false, LOADING updates for posts skip the default screen handling
            // in handleResourceStatusUpdate.
            showLoading = false
        }
        viewModel.postComment(content, comment, asyncProperties)
    }

    override fun deleteComment(zcComment: ZCComment) {
        // Deletion shows a loader with the deleting label plus "...", and errors are shown in an
        // alert dialog rather than silently dropped.
        val asyncProperties = asyncProperties(viewModel){
            loaderType = 999
            networkErrorId = R.id.networkerrorlayout
            showLoading = true
            loaderText = mActivity.resources.getString(R.string.recordsummary_label_deleting) + "..."
            networkErrorType = 701
            isShowAlertDialogForErrorOccurredCase = true
            actionID = 12004
        }
        viewModel.deleteComment(zcComment, asyncProperties)
    }

    override fun getUserSuggestions(query: String) {
        val asyncProperties = asyncProperties(viewModel){
            showLoading = false
        }
        viewModel.fetchUserSuggestions(query, asyncProperties)
    }

    private fun registerObeservers(){
        // A non-null parentComment in the response marks it as a reply fetch. Otherwise the
        // comments are top-level and are merged into the shared conversation.
        viewModel.commentsUpdatedEvent.observerEvent(this){
            handleResourceStatusUpdate(it)
            if (it.status == ResourceStatus.SUCCESS){
                it.data?.let { commentsResponse ->
                    val parentComment = commentsResponse.parentComment
                    if (parentComment != null){
                        var newlyFetchedComments = commentsResponse.comments
                        if (newlyFetchedComments != null){
                            // The fetched replies are filtered against
                            // parentComment.clientActionReplies_2 before merging. The filtered
                            // list is what the layout receives.
                            newlyFetchedComments = newlyFetchedComments.removeDuplicates(parentComment.clientActionReplies_2)
                            parentComment.addReplyComments(newlyFetchedComments, commentsResponse.fetchType)
                        }
                        // The layout is notified even when the response has no comment list, in
                        // which case it gets null.
                        commentsLayout.onReplyCommentsFetchCompleted(parentComment, newlyFetchedComments, commentsResponse.fetchType)
                    }else{
                        var newlyFetchedComments = commentsResponse.comments
                        if (newlyFetchedComments != null){
                            newlyFetchedComments = newlyFetchedComments.removeDuplicates(viewModel.zcConversation.clientActionComments)
                            viewModel.zcConversation.addComments(newlyFetchedComments, commentsResponse.fetchType)
                        }
                        commentsLayout.onCommentsFetchCompleted(newlyFetchedComments, viewModel.zcConversation.hasMoreComments, viewModel.zcConversation.hasPreviousComments, commentsResponse.fetchType)
                        // The title is refreshed only on top-level fetches; reply fetches leave it
                        // as it is.
                        updateTitle()
                    }
                    showOnBoardingIfRequired()
                }
            }
        }

        viewModel.commentPostEvent.observerEvent(this){
            handleResourceStatusUpdate(it)
            if (it.status == ResourceStatus.SUCCESS || it.status == ResourceStatus.ERROR){
                var showToast : Boolean
                var addedComment : ZCComment? = null
                var parentComment : ZCComment? = null
                val data = it.data
                // An ERROR status counts as a failure even when it carries data, so the failure
                // branch runs and the layout gets null comments.
                if (data != null && it.status != ResourceStatus.ERROR){
                    addedComment = data.comment
                    parentComment = data.parentComment
                    showToast = false
                    commentsLayout.onAddCommentActionCompleted(addedComment, parentComment, showToast)
                    afterCommentsListChanged()
                }else{
                    // The toast is suppressed only for exception types 1 and 5. With a null
                    // exception both comparisons are false, so showToast becomes true.
                    showToast = !(it.zcException?.type == 1 || it.zcException?.type == 5)
                    commentsLayout.onAddCommentActionCompleted(addedComment, parentComment, showToast)
                }
            }
        }

        viewModel.commentDeleteEvent.observerEvent(this){
            // The event pairs the affected comment (first) with its resource (second), so the
            // layout knows which comment the result belongs to.
            val resource = it.second
            handleResourceStatusUpdate(resource)
            if (resource.status == ResourceStatus.SUCCESS){
                commentsLayout.onCommentDeleteResultReceived(it.first, true)
                afterCommentsListChanged()
            }else if (resource.status == ResourceStatus.ERROR){
                commentsLayout.onCommentDeleteResultReceived(it.first, false)
            }
        }

        // On ERROR the layout receives null suggestions, and LOADING is passed only to the screen
        // handling.
        viewModel.userSuggestionsFetchEvent.observerEvent(this){
            handleResourceStatusUpdate(it)
            if (it.status == ResourceStatus.SUCCESS){
                commentsLayout.onUserSuggestionsFetched(it.data)
            }else if (it.status == ResourceStatus.ERROR){
                commentsLayout.onUserSuggestionsFetched(null)
            }
        }
    }

    private fun showOnBoardingIfRequired(){
        if (mentionOnBoardingMsgIsShown) return

        // After the message is shown, the same preference key is set to false, which is the key
        // this check reads.
        if (ZCViewUtil.isNeedToShowOnBoarding(mActivity, "COMMENT_MENTIONS_ON_BOARDING")){
            commentsLayout.showMentionOnBoardingMsg()
            mentionOnBoardingMsgIsShown = true
            ZCViewUtil.updateReportPreference(mActivity, "COMMENT_MENTIONS_ON_BOARDING", false)
        }
    }

    private fun handleResourceStatusUpdate(resource : Resource<*>){
        // LOADING updates are dropped unless the request asked for a loader. All other statuses go
        // to the default screen handling.
        if (resource.status == ResourceStatus.LOADING && resource.asyncProperties.showLoading.not()){
            return
        }
        ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, fragmentView, resource)
    }

    private fun updateTitle(){
        containerImpl?.updateTitle(getTitleString())
    }

    private fun getTitleString() : String {
        // For example, a count of 0 (or any value below 1) gives just the plural label, 1 gives "1
        // " plus the singular label, and 7 gives "7 " plus the plural label.
        return if (viewModel.zcConversation.totalCommentsCount < 1) {  //Setting title as Comments when no comments are present in local
            resources.getString(R.string.recordsummary_comment_commentslabel)
        } else if (viewModel.zcConversation.totalCommentsCount == 1) {
            "1 ${resources.getString(R.string.recordsummary_comment_commentlabel)}"
        } else {
            "${viewModel.zcConversation.totalCommentsCount} ${resources.getString(R.string.recordsummary_comment_commentslabel)}"
        }
    }

    override fun getFragmentView(): View {
        return fragmentView
    }

    private fun afterCommentsListChanged(){
        updateTitle()
        // Copies the new total back to the record so the comment count stays in step with the
        // conversation after posts and deletes.
        viewModel.zcRecord.commentsCount = viewModel.zcConversation.totalCommentsCount
    }

    override fun onDestroy() {
        super.onDestroy()
        // The link is cleared only if the record still points at this fragment's conversation, so
        // a conversation attached elsewhere is left in place.
        if (viewModel.isInitialized() && viewModel.zcConversation == viewModel.zcRecord.conversation){
            viewModel.zcRecord.conversation = null
        }
    }

    override fun onStop() {
        super.onStop()
        if (viewModel.isInitialized()){
            // Also syncs the count when the screen stops, because posts and deletes may have
            // changed the total since the last sync.
            viewModel.zcRecord.commentsCount = viewModel.zcConversation.totalCommentsCount
        }
    }

    /**
     * Only the superclass behaviour runs here; the view and layout fields are not released.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
