/*
 * Runs the notification data source and the approval calls against LocalServerRule's server, where
 * every mark, clear or approve changes server state. The steps inside each test therefore depend
 * on their order: the count drops after a notification is marked read, the list shrinks after one
 * is cleared, and the task list empties after an approval. Results from the data source come
 * wrapped, so the tests read .value for success and isFailure for an unknown notification.
 */
package com.zoho.creator.framework

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.detail.ApprovalNotification
import com.zoho.creator.framework.model.notification.detail.RecordNotification
import com.zoho.creator.framework.repository.datasource.remote.impl.NotificationRemoteDataSourceImpl
import com.zoho.creator.framework.utils.ZOHOCreator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The notification and approval calls the app's screens make, against the local stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationAndApprovalJobsTest {

    @get:Rule
    val local = LocalServerRule()

    /**
     * The same application as in FrameworkJobsTest; the approval task and record 202 belong to it.
     */
    private val orders = ZCApplication("demo", "Orders", "orders", false, null)

    @Test
    fun notificationsAreCountedMarkedReadClearedAndLeadToTheirRecord() = runBlocking {
        val source = NotificationRemoteDataSourceImpl()
        // Every filter argument is null, so the full list comes back, newest first.
        val list = source.getNotificationList(null, null, null, null).value.notifications
        assertEquals(listOf("n3", "n2", "n1"), list.map { it.rfId })
        // All three notifications start unread.
        assertEquals(3, source.getNotificationCount(null).value)

        // Marking n1 read takes the unread count from 3 to 2.
        assertTrue(source.markNotificationReadOrUnRead(null, list.first { it.rfId == "n1" }).value)
        assertEquals(2, source.getNotificationCount(null).value)
        // Clearing n3 removes it from later lists.
        assertTrue(source.clearNotification(null, list.first { it.rfId == "n3" }).value)
        assertEquals(listOf("n2", "n1"), source.getNotificationList(null, null, null, null).value.notifications.map { it.rfId })

        val detail = source.getNotificationDetails(null, "n1", ZCNotificationCategory.RECORD).value as RecordNotification
        assertEquals("orders", detail.appLinkName)
        assertEquals("All_Orders", detail.compLinkName)
        assertEquals("201", detail.recordId)
        val approval = source.getNotificationDetails(null, "n2", ZCNotificationCategory.APPROVAL).value as ApprovalNotification
        assertEquals(listOf("Order", "202", "ap1"), listOf(approval.formLinkName, approval.recordId, approval.approvalId))
        // An unknown ID comes back as a failed result rather than a thrown exception.
        assertTrue(source.getNotificationDetails(null, "n9", ZCNotificationCategory.RECORD).isFailure)
    }

    @Test
    fun approvalIsListedShownAndApprovedOnceOnTheServer() = runBlocking {
        @Suppress("UNCHECKED_CAST")
        val tasks = ZOHOCreator.getApprovalTaskList(orders, null, null, 0, 50)["tasks"] as List<com.zoho.creator.framework.model.components.ZCApprovalTask>
        assertEquals(listOf("202"), tasks.map { it.recordId })
        // dated with the time the server gives
        assertTrue(System.currentTimeMillis() - tasks[0].timeStampDate.time < 60_000)
        val details = ZOHOCreator.getApprovalDetails(orders, "202", tasks[0].approvalId, null)
        assertFalse(details.isApprovalFinished)

        val result = ZOHOCreator.approvalActionOnRecord(orders, "202", tasks[0].approvalId, null, "approve")
        assertFalse(result.isError)
        // After approval, the task no longer appears in the list.
        assertTrue((ZOHOCreator.getApprovalTaskList(orders, null, null, 0, 50)["tasks"] as List<*>).isEmpty())
        assertTrue(ZOHOCreator.getApprovalDetails(orders, "202", tasks[0].approvalId, null).isApprovalFinished)
        // A second action on a finished approval reports an error.
        assertTrue(ZOHOCreator.approvalActionOnRecord(orders, "202", tasks[0].approvalId, null, "reject").isError)
    }
}
