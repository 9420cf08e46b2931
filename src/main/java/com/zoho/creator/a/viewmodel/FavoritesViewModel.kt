/*
 * Fetches what the favourites screen needs in one background call: the application list and the
 * favourite components from the record database. It reports completion through
 * requiredInfoLiveData. zcAppList and favoriteComponentsList are filled inside that call, so read
 * them only after the success value arrives.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import kotlinx.coroutines.launch

/** The favourites tab: the user's applications and the components marked favourite. */
class FavoritesViewModel(application: Application) : BaseViewModel(application) {

    val requiredInfoLiveData = MutableLiveData<Resource<Boolean>>()
    var zcAppList: List<ZCApplication>? = null
        private set
    var favoriteComponentsList: MutableList<ZCComponent>? = null
        private set

    fun fetchRequiredInfo(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            val result = executeAsync(getApplication(), asyncProperties, requiredInfoLiveData) {
                // filterNotNull drops null entries. The favourites list stays null when there is
                // no recordDBHelper.
                zcAppList = ZOHOCreator.getApplicationList(false).filterNotNull()
                favoriteComponentsList = ZOHOCreator.recordDBHelper?.getFavoriteComponentsList()
                true
            }
            if (result == true) {
                requiredInfoLiveData.value = Resource.success(true, asyncProperties)
            }
        }
    }
}
