/*
 * Scopes ViewModels to one ZCApplication through a ViewModelStore that this owner holds itself.
 * Its default factory builds ZCAppViewModel subclasses by reflection through their (Application,
 * ZCApplication) constructor, passing this owner's application and zcApp. Every other ViewModel
 * class is left to AndroidViewModelFactory.
 */
package com.zoho.creator.ui.base

import android.app.Application

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.ui.base.viewmodel.ZCAppViewModel

import java.lang.reflect.InvocationTargetException

class ZCAppViewModelStoreOwner(
    private val application: Application,
    val zcApp: ZCApplication
) : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {

    override val viewModelStore = ViewModelStore()
    private var mDefaultFactory: ViewModelProvider.Factory? = null


    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() {

            // Created on first access and reused, so every provider built from this owner shares
            // one factory.
            if (mDefaultFactory  == null) {
                mDefaultFactory  = ZCAppViewModelFactory(application, zcApp)
            }
            return mDefaultFactory!!
        }

    private class ZCAppViewModelFactory(
        private val application: Application,
        private val zcApp: ZCApplication
    ) : ViewModelProvider.AndroidViewModelFactory(application) {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Subclasses of ZCAppViewModel need a public (Application, ZCApplication) constructor;
            // a missing constructor or any reflective failure is rethrown as a RuntimeException
            // naming the class.
            return if(ZCAppViewModel::class.java.isAssignableFrom(modelClass)){
                try {
                    modelClass.getConstructor(Application::class.java, ZCApplication::class.java)
                        .newInstance(application, zcApp)
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                } catch (e: InstantiationException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                }
            }else{
                // Non-ZCAppViewModel classes get the standard Android handling, which does not
                // receive zcApp.
                super.create(modelClass)
            }
        }

    }


}
