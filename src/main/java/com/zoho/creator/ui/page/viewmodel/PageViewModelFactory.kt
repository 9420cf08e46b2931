/*
 * Builds page view models that need the Application, choosing which one from the requested class.
 */
package com.zoho.creator.ui.page.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * ViewModel Factory for Application dependency
 */
class PageViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The first matching branch wins, so a request for PageBaseViewModel itself yields a
        // ZMLPageViewModel, and any unrelated class throws.
        val viewModel: PageBaseViewModel = when {
            modelClass.isAssignableFrom(ZMLPageViewModel::class.java) -> {
                ZMLPageViewModel(application)
            }
            modelClass.isAssignableFrom(HTMLPageViewModel::class.java) -> {
                HTMLPageViewModel(application)
            }
            else -> throw IllegalArgumentException("ViewModel Class Not Found")
        }
        // Erasure leaves this cast unchecked at runtime; the branch above ensures the instance
        // fits modelClass.
        @Suppress("UNCHECKED_CAST")
        return viewModel as T
    }
}
