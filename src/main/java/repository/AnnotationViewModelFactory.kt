/*
 * Factory that ignores the requested class and always builds the annotation view model with the
 * repository it was given.
 */
package repository

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zoho.zennonix.feedback.annotation.IZAImageAnnotationViewModel

/**
 * Gives the annotation view model its repository.
 */
class AnnotationViewModelFactory(private val repository: AnnotationRepository) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked, so it holds only when IZAImageAnnotationViewModel is the class
     * requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = IZAImageAnnotationViewModel(repository) as T
}
