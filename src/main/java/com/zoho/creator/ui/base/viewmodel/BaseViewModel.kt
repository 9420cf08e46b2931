/*
 * Base Android view model that gives every subclass a shared screenResource LiveData, which starts
 * with no value, for screens to observe.
 */
package com.zoho.creator.ui.base.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.zoho.creator.ui.base.common.Resource

abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {

    var screenResource: MutableLiveData<Resource<String>> = MutableLiveData()
}
