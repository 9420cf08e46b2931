/*
 * Loads a page's ZML for the component stored by setPageComponent, runs page custom functions and
 * refreshes related elements, handing each result to observers through LiveData. setPageComponent
 * has to be called before any fetch, because every request reads zcComponent. fetchZMLPage
 * downloads and parses the ZML, fills in external data, parses client tasks and then posts the
 * page. fetchUpdatedDataForRelatedElements does nothing until zmlPage holds a value. Each
 * operation runs in viewModelScope through executeAsync, and only non-null results are posted.
 */
package com.zoho.creator.ui.page.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.page.ZCClientTask
import com.zoho.creator.framework.model.components.page.ZCCustomFunctionResponse
import com.zoho.creator.framework.utils.JSONParserKt
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorPageUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.page.model.RelatedElementRefreshData
import com.zoho.creator.zml.android.model.PageAction
import com.zoho.creator.zml.android.model.RelatedElement
import com.zoho.creator.zml.android.model.ZMLPage
import com.zoho.creator.zml.android.parser.ZMLParser
import com.zoho.creator.zml.android.util.ZMLException

import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class ZMLPageViewModel(private val applicationInstance: Application) :
    PageBaseViewModel(applicationInstance) {
    /**
     * Only setPageComponent sets this to true, and no code here sets it back.
     */
    var isInitialzied = false
        private set
    lateinit var zmlPage: MutableLiveData<ZMLPage>
        private set
    /**
     * Results are wrapped in ViewModelEvent so that each custom-function response is delivered as
     * a one-off event rather than as lasting state.
     */
    lateinit var customFunctionEvent: MutableLiveData<ViewModelEvent<ZCCustomFunctionResponse>>
        private set
    lateinit var releatedElementRefreshEvent: MutableLiveData<ViewModelEvent<RelatedElementRefreshData>>
        private set
    /**
     * Each fetchZMLPage run that gets past parsing overwrites this with the tasks parsed from that
     * page.
     */
    var zcClientTask: ZCClientTask? = null

    /**
     * The lateinit fields are assigned here, so they are ready before any method or observer reads
     * them.
     */
    init {
        zmlPage = MutableLiveData()
        customFunctionEvent = MutableLiveData()
        releatedElementRefreshEvent = MutableLiveData()
    }

    /**
     * The stored component becomes the target of all three requests.
     */
    internal fun setPageComponent(zcComponent: ZCComponent) {
        this.zcComponent = zcComponent
        isInitialzied = true
    }

    fun fetchZMLPage(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            val result = executeAsync(applicationInstance, asyncProperties) {
                val zmlString =
                    ZOHOCreatorPageUtil.getZMLStringForPage(zcComponent, false)

                // A ZMLException can mean the server sent a JSON error body instead of ZML, so the
                // raw string is checked before the generic error is raised.
                val zmlPage = try {
                    ZMLParser.getZMLPage(zmlString)
                } catch (exception: ZMLException) {
                    if (zmlString.startsWith("{")) {
                        try {
                            val messageReponse = JSONObject(zmlString)

                            // "description" is preferred over "message", so
                            // {"message":"a","description":"b"} gives "b".
                            if (messageReponse.has("message") || messageReponse.has("description")) {
                                val message =
                                    if (messageReponse.has("description"))
                                        messageReponse.optString("description", "")
                                    else
                                        messageReponse.optString("message", "")

                                // A blank message, a body without either key, or invalid JSON all
                                // fall through to the generic error with code 2 below.
                                if (message.isNotBlank()) {
                                    throw ZCException(
                                        message,
                                        5,
                                        "Unable to parse page response",
                                        false
                                    )
                                }
                            }
                        } catch (exception: JSONException) {
                            // A JSON parse failure is only logged, which lets the generic ZML
                            // error still be thrown.
                            exception.printStackTrace()
                        }
                    }

                    throw ZCException(
                        ZOHOCreator.resourceString
                            .getString("an_error_has_occured"),
                        2,
                        "\nUnable to parse ZML response\n${exception.message}",
                        false
                    )
                }

                // takeIf turns an empty id list into null, which skips the extra display-data
                // request.
                val externalDataElementIds =
                    zmlPage.externalDataElementIds.takeIf { elementIds -> elementIds.isNotEmpty() }

                if (externalDataElementIds != null) {
                    val externalDataElements = zmlPage.externalDataElements

                    // The response is cast to String, so any other return type throws here.
                    val externalDataResponse =
                        ZOHOCreatorPageUtil.getDisplayDataForPage(
                            zcComponent,
                            externalDataElementIds
                        ) as String

                    // External data is written into elements of the parsed page before it is
                    // posted, so observers receive a complete page.
                    ZMLParser.parseAndSetExternalData(
                        externalDataElements,
                        externalDataResponse
                    )
                }

                zcClientTask = JSONParserKt.parseZMLPageClientTasks(zmlPage.clientTaskString)

                zmlPage
            }

            // A null result means nothing is posted, and observers keep the previous page.
            result?.let {
                zmlPage.postValue(it)
            }
        }
    }

    fun executeCustomFunction(
        action: PageAction,
        asyncProperties: AsyncProperties
    ) {
        viewModelScope.launch {
            val result = executeAsync(applicationInstance, asyncProperties) {
                val inputData = action.functionArgs
                // The "config" parameter is passed through as the view to launch, and it is null
                // when the action has no such key.
                val viewToLaunch = action.paramsMap["config"]
                ZOHOCreatorPageUtil.executePageFunction(
                    zcComponent,
                    action.elementID,
                    inputData,
                    viewToLaunch
                )
            }

            result?.let {
                customFunctionEvent.postValue(ViewModelEvent(it))
            }
        }
    }

    /**
     * Refreshes only the given elements of the page already loaded. Failures to parse the update
     * are reported inside the event rather than thrown.
     */
    fun fetchUpdatedDataForRelatedElements(
        relatedElements: MutableList<RelatedElement>,
        asyncProperties: AsyncProperties
    ) {
        // The current page is read synchronously. If no page has been posted yet, no request is
        // made at all.
        val zmlPageInstance = zmlPage.value

        if (zmlPageInstance != null) {
            viewModelScope.launch {
                val result = executeAsync(applicationInstance, asyncProperties) {
                    // The ids are sent in the same order as relatedElements.
                    val reportLinkNames =
                        Array(relatedElements.size) { index -> relatedElements[index].id }
                    val updatedReportData =
                        ZOHOCreatorPageUtil.getUpdatedZMLForElements(
                            zcComponent,
                            reportLinkNames
                        )
                    // The parser updates the existing page instance in place. On failure the same
                    // instance is sent back with the flag set to true, so observers can tell a
                    // failed refresh from a successful one.
                    try {
                        ZMLParser.parseUpdatedZMLForElements(
                            zmlPageInstance,
                            updatedReportData,
                            relatedElements
                        )
                        RelatedElementRefreshData(zmlPageInstance, relatedElements, false)
                    } catch (zmlException: ZMLException) {
                        zmlException.printStackTrace()
                        RelatedElementRefreshData(zmlPageInstance, relatedElements, true)
                    }
                }

                // As with the other requests, only a non-null result produces an event.
                result?.let {
                    releatedElementRefreshEvent.postValue(ViewModelEvent(it))
                }
            }
        }
    }
}
