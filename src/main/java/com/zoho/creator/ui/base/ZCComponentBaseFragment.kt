/*
 * Base fragment for a component that is either hosted by an activity or embedded in another
 * fragment. It holds the component to load, its view container, its event listeners and a result
 * callback. onCreate moves the UI state to LOADING and picks a default container if the embedder
 * did not set one. Subclasses report the outcome through dispatchComponentLoadedState, which
 * notifies the listeners and then the callback.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.os.Bundle

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZCStatus
import com.zoho.creator.framework.utils.ZCStatusCode
import com.zoho.creator.ui.base.common.addIfNotExists
import com.zoho.creator.ui.base.interfaces.EmbeddableTouchActionHelper
import com.zoho.creator.ui.base.interfaces.ZCComponentEventListener
import com.zoho.creator.ui.base.interfaces.ZCEmbeddableComponent
import com.zoho.creator.ui.base.interfaces.ZCFragmentListenerForContainer

abstract class ZCComponentBaseFragment<Properties: ComponentCustomProperties>: ZCFragment(), ZCEmbeddableComponent, ZCFragmentListenerForContainer {
    /**
     * This is set in both onAttach and onCreate, so the host activity must be a ZCBaseActivity or
     * the cast throws.
     */
    lateinit var mActivity: ZCBaseActivity
        protected set
    /**
     * Embedding code must assign this before onCreate runs, otherwise the activity default
     * replaces it.
     */
    lateinit var viewContainer: ZCComponentViewContainer
    var componentToLoad: ZCComponent? = null
    lateinit var customProperties: Properties
    /**
     * Stays null until the first registration. Only the register methods create the list.
     */
    var componentEventListeners: ArrayList<ZCComponentEventListener>? = null
        private set
    var zcResultCallback: ZCResultCallback? = null
    /**
     * Goes from UNKNOWN to LOADING in onCreate, then to CREATED on a successful dispatch. A failed
     * load leaves it at LOADING.
     */
    var componentUIState: ZCComponentUIState = ZCComponentUIState.UNKNOWN
        private set

    override var embeddableTouchActionHelper: EmbeddableTouchActionHelper? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mActivity = activity as ZCBaseActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as ZCBaseActivity
        componentUIState = ZCComponentUIState.LOADING

        //when embedded in activity, set default view container. When embedded in other fragment then
        //the embedding code has already set the custom view container.
        viewContainer = if(::viewContainer.isInitialized) viewContainer else ZCComponentViewContainer(ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER)
    }

    /**
     * The list is created on first use, and later additions go through addIfNotExists.
     */
    fun registerComponentEventListener(listener: ZCComponentEventListener){
        if(componentEventListeners!=null) {
            componentEventListeners?.addIfNotExists(listener)
        } else {
            componentEventListeners = ArrayList<ZCComponentEventListener>().also {
                it.add(listener)
            }
        }
    }

    /**
     * An empty list still creates an empty, non-null listener list when none existed.
     */
    fun registerComponentEventListeners(listeners: List<ZCComponentEventListener>) {
        if(componentEventListeners!=null) {
            for(listener in listeners) {
                componentEventListeners?.addIfNotExists(listener)
            }
        } else {
            componentEventListeners = ArrayList<ZCComponentEventListener>().also {
                for(listener in listeners) {
                    it.addIfNotExists(listener)
                }
            }
        }
    }

    /**
     * A non-null exception always takes the failure path. If both the component and the exception
     * are null, nothing is dispatched and the state is unchanged. Listeners are called before the
     * result callback in both paths.
     */
    protected fun dispatchComponentLoadedState(context: Context, component: ZCComponent?, exception: ZCException?, isReloadAction: Boolean) {
        if(exception == null && component!=null) {
            componentUIState = ZCComponentUIState.CREATED
            componentEventListeners?.forEach {
                it.onComponentLoaded(context, component, isReloadAction)
            }
            zcResultCallback?.onSuccess()
        } else if(exception != null) {
            componentEventListeners?.forEach {
                it.onComponentLoadFailed(context, exception, isReloadAction)
            }
            // UNKNOWN is passed as the fallback status code for the error callback.
            zcResultCallback?.onError(ZCStatus.getStatusCode(exception, ZCStatusCode.UNKNOWN), exception)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
