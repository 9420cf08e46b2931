package com.zoho.creator.ui.base.openurl

import android.content.Intent
import android.os.Bundle
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl

/**
 * Interceptor for handling URL opening actions in different screens.
 * Screen-specific behaviors can be implemented by extending [AbstractOpenURLInterceptor].
 *
 * ### Architecture & Concept
 * The interceptor sits in the event chain and can take over behavior for specific domains:
 * - **OpenURLInterceptor**: Handles URL opening, window naming, and navigation.
 *
 * ### Interceptor Creation Flow
 * When multiple interceptors are present in the hierarchy (Activity, Fragment, etc.):
 * 1. The delegate traverses the fragment hierarchy from the current fragment up to the root.
 * 2. If a fragment implements the specific `*InterceptorProvider` interface
 *    (e.g., [com.zoho.creator.ui.base.openurl.OpenUrlInterceptorProvider]),
 *    its returned interceptor is included in the chain.
 * 3. If the hosting Activity implements the provider interface, its interceptor
 *    is also added.
 *
 * The [DefaultOpenUrlInterceptor] is added as a fallback when the current fragment does not
 * provide an interceptor. The final chain is reversed, so the Activity's interceptor (if any)
 * is consulted first, followed by the fragment interceptors from the root down to the current
 * fragment, while the default behavior remains at the bottom.
 *
 * ### Monitoring Flow
 * Every interceptor in the chain is consulted via the `handle*` methods. If any interceptor
 * returns `true`, that action is considered intercepted and the chain execution stops.
 *
 */
interface OpenUrlInterceptor {

    /**
     * Handles the list of ZCOpenUrl instances.
     *
     * @param openUrlList The list of URLs to handle.
     * @return The processed list of URLs.
     */
    fun handleOpenUrlList(openUrlList: MutableList<ZCOpenUrl>): MutableList<ZCOpenUrl>

    /**
     * Handles a single ZCOpenUrl instance.
     *
     * @param openUrl The URL to handle.
     * @return `true` if the URL was handled, `false` otherwise.
     */
    fun handleOpenUrl(openUrl: ZCOpenUrl): Boolean

    /**
     * Handles the component loading based on the provided parameters.
     *
     * @param zcComponent The component to be loaded.
     * @param windowType The type of window where the component should be loaded.
     * @param componentLoadConfig Configuration bundle for loading the component.
     * @param runningScreenSections List of sections in the current screen.
     * @return `true` if the component loading was intercepted, `false` otherwise.
     */
    fun handleOpenURLComponentLoading(
        zcComponent: ZCComponent,
        windowType: ZCOpenUrl.WindowType,
        componentLoadConfig: Bundle,
        runningScreenSections: List<ZCSection>?,
    ): Boolean

    /**
     * Handles the execution of a deep link or external intent.
     *
     * @param openURLIntent The intent to be executed.
     * @param windowType The type of window where the open action should happen.
     * @param requestCode The request code for the activity result.
     * @return `true` if the intent execution was intercepted, `false` otherwise.
     */
    fun handleOpenURLIntentExecution(
        openURLIntent: Intent,
        windowType: ZCOpenUrl.WindowType,
        requestCode: Int
    ): Boolean

    /**
     * Handles script refresh actions.
     *
     * @param isOpenedAsPopupWindow if screen opened as popup then parent screen should refresh
     * @param openUrlList List of open URL actions if present
     */
    fun performReloadAction(
        isOpenedAsPopupWindow: Boolean,
        openUrlList: List<ZCOpenUrl>?,
    )

    /**
     * Returns `true` if this interceptor should perform the script reload action.
     */
    fun interceptPerformScriptReloadAction(): Boolean

    /**
     * Handles the component loading if it is same as the one currently loaded.
     *
     * @param zcComponent The component to check and potentially handle.
     * @param viewMode The view mode of the component.
     * @return `true` if the situation was handled, `false` otherwise.
     */
    fun handleSameComponentLoading(
        zcComponent: ZCComponent,
        viewMode: Int,
    ): Boolean

    /**
     * Handles the script close action.
     *
     * @return `true` if the script close action was handled, `false` otherwise.
     */
    fun handleScriptCloseAction(): Boolean

    /**
     * Returns the currently loaded component.
     *
     * @return The currently loaded [ZCComponent] or `null` if none is loaded.
     */
    fun getCurrentLoadedComponent(): ZCComponent?
}
