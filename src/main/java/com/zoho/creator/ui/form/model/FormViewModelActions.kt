/*
 * Maps each form action to the suspend block that FormViewModel's async runner executes for it.
 * Most are lambdas that call one view model method. The rest are task objects that are themselves
 * blocks of type suspend CoroutineScope.() -> Boolean?. Submit and subform add-row instead run
 * directly as suspend functions, with the fragment and AsyncProperties passed in.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.form.FormFragment
import kotlinx.coroutines.CoroutineScope

// The background work of each FormViewModel state, as the blocks executeAsync runs.

internal fun loadFormAction(model: FormViewModel): suspend CoroutineScope.() -> Boolean? = { model.loadFormForFormViewModel() }

internal suspend fun submitFormAction(fragment: FormFragment, asyncProperties: AsyncProperties, model: FormViewModel) =
    model.submitFormInBackground(fragment, asyncProperties)

/**
 * As a CoroutineScope extension, this runs the launcher in the caller's own scope.
 */
internal suspend fun CoroutineScope.subFormAddRowAction(fragment: FormFragment, asyncProperties: AsyncProperties, model: FormViewModel) =
    AddSubFormRowLauncher(fragment, asyncProperties, model).invoke(this)

internal fun bulkSubmissionRecordEditAction(model: FormViewModel): suspend CoroutineScope.() -> Boolean? = { model.prepareOfflineEdit() }

/**
 * Each call creates a new SubmitFailedEntryTask; it takes no model.
 */
internal fun deleteBulkSubmitEntryAction(): suspend CoroutineScope.() -> Boolean? = SubmitFailedEntryTask()

internal fun openUrlSectionAction(model: FormViewModel): suspend CoroutineScope.() -> Boolean? = { model.loadOpenUrlSections() }

internal fun linkNameErrorAction(model: FormViewModel): suspend CoroutineScope.() -> Boolean? = { model.selectFormComponent() }

/**
 * Saved files are cleared before the component is selected again, and the block returns
 * selectFormComponent's result.
 */
internal fun appLinkNameErrorAction(model: FormViewModel): suspend CoroutineScope.() -> Boolean? = {
    model.clearSavedFiles()
    model.selectFormComponent()
}

internal fun subFormOnDeleteRowAction(model: FormViewModel): suspend CoroutineScope.() -> Boolean? = DeleteSubFormRowTask(model)

internal fun subFormOnAddRowAction(model: FormViewModel): suspend CoroutineScope.() -> Boolean? = { model.subFormOnAddRowAndOnUserInput() }

internal fun addressCoordinatesAction(model: FormViewModel): suspend CoroutineScope.() -> Boolean? = SetGeoCoordinatesTask(model)

internal fun nfcScanningAction(model: FormViewModel): suspend CoroutineScope.() -> Boolean? = { model.applyLoadInputEvents() }

internal fun offlineRecordEditAction(model: FormViewModel): suspend CoroutineScope.() -> Boolean? = { model.loadFormForOfflineRecordEditSuspend() }

internal fun unSyncedRecordsAction(model: FormViewModel): suspend CoroutineScope.() -> Boolean? = LoadFormForUnSyncedRecordsTask(model)
