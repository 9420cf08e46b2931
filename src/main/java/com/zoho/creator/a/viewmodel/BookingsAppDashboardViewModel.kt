/*
 * Loads Bookings app details and their section list for the dashboard and publishes the outcome
 * through bookingsAppInfo. fetchBookingsAppDetailsInBackground posts a loading state. It then
 * calls fetchBookingsAppDetalilsAndCheckDiff on the IO dispatcher, which refetches details only
 * when the cached file is missing or stale and, when online, loads sections and compares them with
 * the inherited sectionList. isSectionsEqual, isComponentsEqual and isComponentEqual compare the
 * two lists by position. A success is posted only when the result asks for a refresh, and a
 * ZCException posts a failure.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.BookingsAppInfo
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZCFileUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.common.Resource

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookingsAppDashboardViewModel(private val applicationInstance: Application) : ApplicationDashboardViewModel(applicationInstance) {
    val bookingsAppInfo = MutableLiveData<Resource<BookingsAppInfo>>()
    override val disableOfflineToggle: Boolean = true
    /**
     * Set to 2 when a fetch starts and to 3 once details are fetched; a ZCException leaves it at
     * 2, and 1 is only the starting value.
     */
    var bookingsAppDetailsFetchState: Int = 1

    fun fetchBookingsAppDetailsInBackground(
        zcApplication: ZCApplication,
        asyncProperties: AsyncProperties
    ) {
        bookingsAppDetailsFetchState = 2
        viewModelScope.launch {
            bookingsAppInfo.postValue(Resource.loading(asyncProperties))
            try {
                val bookingsAppDetailsAndSectionsInfo =
                    fetchBookingsAppDetalilsAndCheckDiff(zcApplication)
                bookingsAppDetailsFetchState = 3
                // A first load with no earlier section list counts as changed, so refreshUI is
                // true here.
                if(bookingsAppDetailsAndSectionsInfo.refreshUI) {
                    // When no refresh is needed nothing more is posted, so loading stays the
                    // latest value observers see.
                    bookingsAppInfo.postValue(
                        Resource.success(
                            bookingsAppDetailsAndSectionsInfo,
                            asyncProperties
                        )
                    )
                }
            } catch (exception: ZCException) {
                // Only ZCException is caught; the details fetch catches its own, so one reaching
                // here comes from the section list step.
                bookingsAppInfo.postValue(Resource.failure(exception, asyncProperties))
            }
        }
    }

    private suspend fun fetchBookingsAppDetalilsAndCheckDiff(existingBookingsAppInfo: ZCApplication): BookingsAppInfo {
        return withContext(Dispatchers.IO) {
            // The passed application is kept when no refetch is needed or the refetch fails.
            var bookingsApp: ZCApplication = existingBookingsAppInfo
            var isBookingsAppSectionsListDiffers = false

            var newSectionList: List<ZCSection>? = null
            val file = ZCFileUtil.bookingsAppDetailsFile
            var fetchAppDetails = true

            if (file.exists()) {
                // Refetch only when the stored details are older than a day
                val expireDate = Calendar.getInstance()
                expireDate.add(Calendar.DATE, -1)

                val fileModifiedDate = Date(file.lastModified())
                // Example: a file modified 30 hours ago is not after the cutoff of 24 hours ago,
                // so details are refetched; one modified 2 hours ago is reused.
                fetchAppDetails = !fileModifiedDate.after(expireDate.time)
            }

            if (fetchAppDetails) {
                try {
                    bookingsApp = ZOHOCreator.getAppDetailsForBookingsService(false)
                } catch (e: ZCException) {
                    e.printStackTrace()
                }
            }
            // Offline, the section list stays null and the difference flag stays false.
            if (ZCBaseUtil.isNetworkAvailable(applicationInstance)) {
                newSectionList = ApplicationDashboardUtil.getSectionListForUser(
                    getApplication(),
                    bookingsApp,
                    true,
                    false
                )
                bookingsApp.sectionListLayoutType = ZCTheme.sectionListingType

                val oldSectionList = sectionList.value
                if (oldSectionList != null) {
                    // A different count, order or component name marks the sections as changed.
                    isBookingsAppSectionsListDiffers = !isSectionsEqual(newSectionList, oldSectionList)
                } else {
                    isBookingsAppSectionsListDiffers = true
                }
            }
            BookingsAppInfo(bookingsApp, newSectionList, isBookingsAppSectionsListDiffers)
        }
    }

    /**
     * Sections are compared pairwise by index, so the same sections in another order count as
     * different, and each pair must match in both regular and hidden components; two empty lists
     * are equal.
     */
    internal fun isSectionsEqual(
        newSections: List<ZCSection>,
        oldSections: List<ZCSection>
    ): Boolean {
        if (newSections.size == oldSections.size) {
            for (i in 0..newSections.size-1) {
                val isSameListAux = isComponentsEqual(
                    newSections[i].getComponentsWithSameInstance(),
                    oldSections[i].getComponentsWithSameInstance()
                )
                if (!isSameListAux) {
                    return false
                }
                val isSameHiddenCompListAux = isComponentsEqual(
                    newSections[i].hiddenComponents,
                    oldSections[i].hiddenComponents
                )
                if (!isSameHiddenCompListAux) {
                    return false
                }
            }
        } else {
            return false
        }
        return true
    }

    /**
     * Lengths must match and each position must pass isComponentEqual.
     */
    private fun isComponentsEqual(
        newComponentList: List<ZCComponent>,
        oldComponentList: List<ZCComponent>
    ): Boolean {
        if (newComponentList.size == oldComponentList.size) {
            for (j in 0..newComponentList.size-1) {
                val isSame = isComponentEqual(
                    newComponentList[j],
                    oldComponentList[j]
                )
                if (!isSame) {
                    return false
                }
            }
        } else {
            return false
        }
        return true
    }

    private fun isComponentEqual(
        newBookingsAppComponent: ZCComponent,
        oldBookingsAppComponent: ZCComponent
    ): Boolean {
        // Only app link name, component name and component link name are compared; no other
        // component field affects the result.
        return newBookingsAppComponent.appLinkName.equals(oldBookingsAppComponent.appLinkName) &&
                newBookingsAppComponent.componentName.equals(oldBookingsAppComponent.componentName) &&
                newBookingsAppComponent.componentLinkName.equals(oldBookingsAppComponent.componentLinkName)
    }
}
