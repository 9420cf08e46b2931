/*
 * Holds one comment screen's report, record and options, which setData must set before any request
 * runs, along with a ZCConversation kept in memory. Each request follows the same path: it
 * launches in viewModelScope and posts a loading Resource to its LiveData. It then runs the
 * ZOHOCreatorReportUtil call on Dispatchers.IO. After that it posts success or, for a ZCException,
 * failure, wrapped in a ViewModelEvent with the caller's AsyncProperties. Fetches read the
 * conversation's comments to find paging anchors, and posts add the returned comment to the
 * conversation.
 */
package com.zoho.creator.ui.report.base.comments

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.model.conversation.ZCComment
import com.zoho.creator.framework.model.conversation.ZCCommentContent
import com.zoho.creator.framework.model.conversation.ZCCommentFetchType
import com.zoho.creator.framework.model.conversation.ZCCommentsUrlParams
import com.zoho.creator.framework.model.conversation.ZCConversation
import com.zoho.creator.framework.model.conversation.ZCUser
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The comments of one record of a report: fetches them and their replies, adds and deletes them
 * and looks up users to mention; each result comes as an event.
 */
class CommentsViewModel(application: Application) : BaseViewModel(application) {

    /** A comment added, with the comment it replies to. */
    class CommentPostResult(val comment: ZCComment, val parentComment: ZCComment?)

    /**
     * Reading any of these before setData throws UninitializedPropertyAccessException;
     * isInitialized checks zcRecord, which setData assigns together with the other two.
     */
    lateinit var zcReport: ZCReport
        private set
    lateinit var zcRecord: ZCRecord
        private set
    lateinit var config: CommentsConfig
        private set
    /**
     * Source of the paging anchors in fetchComments; postComment adds each new comment here before
     * its success event is posted.
     */
    val zcConversation = ZCConversation()

    /**
     * Each LiveData gets a loading value followed by a success or failure value for every call;
     * ViewModelEvent wraps each value so an observer can tell whether it has already handled it.
     */
    val commentsUpdatedEvent = MutableLiveData<ViewModelEvent<Resource<CommentsDataHolder>>>()
    val commentPostEvent = MutableLiveData<ViewModelEvent<Resource<CommentPostResult>>>()
    /**
     * The deleted comment travels with its Resource, so an observer knows which comment each
     * loading, success or failure belongs to when several deletes run.
     */
    val commentDeleteEvent = MutableLiveData<ViewModelEvent<Pair<ZCComment, Resource<Unit>>>>()
    val userSuggestionsFetchEvent = MutableLiveData<ViewModelEvent<Resource<List<ZCUser>>>>()

    fun isInitialized() = this::zcRecord.isInitialized

    fun setData(zcReport: ZCReport, zcRecord: ZCRecord, config: CommentsConfig) {
        this.zcReport = zcReport
        this.zcRecord = zcRecord
        this.config = config
    }

    /** Comments of the record, or the replies of comment when it is given. */
    fun fetchComments(comment: ZCComment?, fetchType: ZCCommentFetchType, asyncProperties: AsyncProperties) {
        // The coroutine starts on the main thread, where LiveData.value may be set, and is
        // cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            commentsUpdatedEvent.value = ViewModelEvent(Resource.loading(asyncProperties))
            try {
                // A first fetch opens at the comment asked for; later pages start after the last
                // comment shown or before the first.
                val anchor = when {
                    // Example: a NEXT page of replies [7, 8, 9] is anchored at 9 and a PREVIOUS
                    // page at 7. With no parent comment the top-level list is used, and an empty
                    // list gives a null anchor.
                    fetchType == ZCCommentFetchType.NEXT -> (comment?.replies ?: zcConversation.comments).lastOrNull()?.commentId
                    fetchType == ZCCommentFetchType.PREVIOUS -> (comment?.replies ?: zcConversation.comments).firstOrNull()?.commentId
                    // Only a DEFAULT fetch of top-level comments starts at config.commentId; a
                    // DEFAULT fetch of replies has no anchor.
                    comment == null -> config.commentId
                    else -> null
                }
                val comments = withContext(Dispatchers.IO) {
                    // A parent ID of -1 asks for top-level comments.
                    ZOHOCreatorReportUtil.fetchComments(zcReport, zcRecord.recordId, comment?.commentId ?: -1, ZCCommentsUrlParams(anchor, fetchType))
                }
                // Paging and reply fetches leave the total unchanged. Example: three comments with
                // 2, 0 and 1 replies give (2+1)+(0+1)+(1+1) = 6.
                if (comment == null && fetchType == ZCCommentFetchType.DEFAULT) {
                    // The total counts replies too, as posts and deletes do.
                    zcConversation.totalCommentsCount = comments.sumOf { it.totalRepliesCount + 1 }
                }
                commentsUpdatedEvent.value = ViewModelEvent(Resource.success(CommentsDataHolder(comment, comments, fetchType), asyncProperties))
            } catch (e: ZCException) {
                commentsUpdatedEvent.value = ViewModelEvent(Resource.failure(e, asyncProperties))
            }
        }
    }

    fun postComment(content: ZCCommentContent, parentComment: ZCComment?, asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            commentPostEvent.value = ViewModelEvent(Resource.loading(asyncProperties))
            try {
                val comment = withContext(Dispatchers.IO) { ZOHOCreatorReportUtil.addComment(zcReport, zcRecord.recordId, content, parentComment) }
                // The conversation is updated before the success event, so an observer that reads
                // it already sees the new comment.
                zcConversation.addComment(comment, parentComment, true)
                commentPostEvent.value = ViewModelEvent(Resource.success(CommentPostResult(comment, parentComment), asyncProperties))
            } catch (e: ZCException) {
                commentPostEvent.value = ViewModelEvent(Resource.failure(e, asyncProperties))
            }
        }
    }

    fun deleteComment(comment: ZCComment, asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            commentDeleteEvent.value = ViewModelEvent(Pair(comment, Resource.loading(asyncProperties)))
            try {
                // On success only the event is posted; the comment comes back in the pair.
                withContext(Dispatchers.IO) { ZOHOCreatorReportUtil.deleteComment(zcReport, zcRecord.recordId, comment) }
                commentDeleteEvent.value = ViewModelEvent(Pair(comment, Resource.success(Unit, asyncProperties)))
            } catch (e: ZCException) {
                commentDeleteEvent.value = ViewModelEvent(Pair(comment, Resource.failure(e, asyncProperties)))
            }
        }
    }

    fun fetchUserSuggestions(query: String, asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            userSuggestionsFetchEvent.value = ViewModelEvent(Resource.loading(asyncProperties))
            try {
                // The query is sent exactly as given, including when it is empty.
                val users = withContext(Dispatchers.IO) { ZOHOCreatorReportUtil.fetchUsersForMention(zcReport, query) }
                userSuggestionsFetchEvent.value = ViewModelEvent(Resource.success(users, asyncProperties))
            } catch (e: ZCException) {
                userSuggestionsFetchEvent.value = ViewModelEvent(Resource.failure(e, asyncProperties))
            }
        }
    }
}
