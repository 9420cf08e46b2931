/*
 * Reads a bundled gallery-application list from a raw resource, parses it, stores it in
 * galleryAppList and signals completion with requiredInfoUpdatedLiveData. fetchRequiredInfo runs
 * the read inside executeAsync on viewModelScope. It posts success only when that block returns
 * true. The field is assigned before the post, so observers should read galleryAppList after the
 * event.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.ZCGalleryApplication
import com.zoho.creator.framework.utils.JSONParserKt
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.launch

class GalleryAppListViewModel(application: Application) : DashboardOptionBaseViewModel(application) {

    val requiredInfoUpdatedLiveData = MutableLiveData<Resource<Boolean>>()
    /**
     * Stays null until the block in fetchRequiredInfo has run.
     */
    var galleryAppList: List<ZCGalleryApplication>?= null

    fun fetchRequiredInfo(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            val isSuccess = executeAsync<Boolean>(getApplication(), asyncProperties, requiredInfoUpdatedLiveData) {
                galleryAppList = fetchGalleryAppList()
                true
            }
            // isSuccess is Boolean?, so comparing with true treats null as not successful.
            if (isSuccess == true) {
                requiredInfoUpdatedLiveData.postValue(Resource.success(true, asyncProperties))
            }
        }
    }

    internal fun fetchGalleryAppList(): List<ZCGalleryApplication> {
        // Collects the resource text line by line. A newline is re-appended after each line, so
        // "a\nb" becomes "a\nb\n".
        val stringBuilder = StringBuilder()
        try {
            val inputStream = getApplication<Application>().resources.openRawResource(R.raw.gallery_app_list)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var receiveString: String?

            receiveString = bufferedReader.readLine()
            while (receiveString != null) {
                stringBuilder.append(receiveString)
                stringBuilder.append("\n")
                receiveString = bufferedReader.readLine()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return JSONParserKt.parseGalleryApplicationListNew(stringBuilder.toString())
    }
}
