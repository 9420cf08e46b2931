/*
 * Provides a factory that returns a new, empty MutableLiveData of Boolean ViewModelEvents each
 * time it is invoked.
 */
package com.zoho.creator.ui.page.viewmodel

import androidx.lifecycle.MutableLiveData

import com.zoho.creator.ui.base.ViewModelEvent

internal object HtmlSnippetRefreshCompletionEvent : () -> MutableLiveData<ViewModelEvent<Boolean>> {
    override fun invoke(): MutableLiveData<ViewModelEvent<Boolean>> {
        return MutableLiveData<ViewModelEvent<Boolean>>()
    }
}
