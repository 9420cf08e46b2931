/*
 * Runs a form field's background work off the UI thread and then updates that field's row in the
 * form. executeFieldDeluge finds the field's layout and builds a task. It calls preExecute on the
 * calling thread, which registers the task in a shared map keyed by field and shows a loader, and
 * then hands the task to a Needle background pool. In state 104, doWork uploads media, runs the
 * Zia calculation and the field's actions; in state 118 it geocodes the previous address into
 * latitude and longitude. thenDoUiRelatedWork then hides the loaders, refreshes the views and
 * removes the task from the map, and once the map is empty it replays a deferred button click or
 * submit-after-scan.
 */
package com.zoho.creator.ui.form

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.SwitchCompat
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.FileUploader
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.form.model.FormViewModel
import kotlinx.coroutines.runBlocking
import needle.Needle
import needle.UiRelatedTask

class FieldDelugeTask(private val formVM: FormViewModel, val executionField: ZCField?, val executionState: Int, val tFragment: FormFragment, private val zcFieldLayout : LinearLayout?): UiRelatedTask<ZCException>() {
    /**
     * Loader view found in preExecute and hidden in thenDoUiRelatedWork; it stays null when there
     * is no layout or the state and field type match no branch, so the later hides use safe calls.
     */
    private var fieldExecutionLoader: View? = null
    /**
     * Key of this task in delugeExecutionThreadPool; it stays empty until preExecute sets it, so
     * preExecute must run before the task finishes.
     */
    private var threadName : String = ""
    /**
     * Written on the background thread by doWorkSync and read on the UI thread; empty means
     * geocoding returned nothing.
     */
    var latlng : String = ""
    /**
     * The previous record's display value that was geocoded; when no coordinates come back, it
     * decides which message is shown.
     */
    var address: String? = ""

    companion object {
        /**
         * Running tasks keyed by threadName, at most one per key because preExecute replaces an
         * earlier task; an empty map is the signal that deferred button clicks and
         * submit-after-scan may run.
         */
        val delugeExecutionThreadPool = HashMap<String, FieldDelugeTask>()
        /**
         * Read only when the fragment is no longer added and the field is a subform field; it is
         * cleared after the deferred click is replayed, so that replay happens once.
         */
        var baseFragmentMethodInterface: ZCFormMethodsInterface? = null
        /**
         * For a subform entry with auto-save and at least one entry, the field is searched inside
         * the visible subform entries; without auto-save, only state 118 searches
         * fieldsLinearLayout, and otherwise the layout stays null so no loader is shown. Every
         * lookup path dereferences field, so it must be non-null there.
         */
        fun executeFieldDeluge(field: ZCField?, state: Int, formVM: FormViewModel, fragment: FormFragment) {
            fragment.writeLog("FieldDelugeTask.executeFieldDeluge", "state : $state")
            var fieldLayout: LinearLayout? = null
            if (formVM.isSubFormEntry) {
                if (formVM.baseSubFormField!!.isAutoSaveEnabled) {
                    if (formVM.baseSubFormField!!.subFormEntriesSize > 0) {
                        val count = fragment.containerSubformEntries!!.childCount
                        // Each visible entry overwrites fieldLayout, so the last visible one wins,
                        // and a visible entry without a view tagged with the field name resets it
                        // to null.
                        for (index in 0 until count) {
                            val view =
                                fragment.containerSubformEntries!!.getChildAt(index) as LinearLayout
                            val v = view.findViewById<View>(R.id.subFormFieldsLinearLayout) as LinearLayout
                            if (v.visibility == View.VISIBLE) {
                                fieldLayout = v.findViewWithTag(field!!.fieldName)
                            }
                        }
                    }
                } else if (state == 118) {
                    fieldLayout = fragment.fieldsLinearLayout!!.findViewWithTag(field!!.fieldName)
                }
            } else {
                fieldLayout = fragment.fieldsLinearLayout!!.findViewWithTag(field!!.fieldName)
            }
            val fieldDeluge =
                FieldDelugeTask(formVM, field, state, fragment, fieldLayout)
            // Must run before execute: it registers the task in the map, which the completion
            // checks depend on, and it shows the loader; because it touches views, the caller has
            // to be on the UI thread.
            fieldDeluge.preExecute()
            val poolExecutor = Needle.onBackgroundThread()
            poolExecutor.withThreadPoolSize(5)
            poolExecutor.execute(fieldDeluge)
        }
    }

    /**
     * Builds the map key, cancels a running task for the same key, registers this task and shows
     * the state-specific loader.
     */
    fun preExecute() {
        val field = executionField!!
        // A subform field is keyed by subform and field name, so subform "Items" with field "Qty"
        // gives "Items_Qty" and does not collide with a main-form field named "Qty".
        threadName = if (field.isSubformField) {
            val baseForm = field.baseForm!!
            val subFormField = baseForm.baseSubFormField!!
            val subformName = subFormField.fieldName
            subformName + "_" + field.fieldName
        } else {
            field.fieldName
        }
        // Cancel a still running task for the same field before registering this one
        if (delugeExecutionThreadPool.size > 0) {
            val baseTask = delugeExecutionThreadPool.get(threadName)
            // A task that is already canceled is not removed here; the put below simply overwrites
            // its entry.
            if (baseTask != null && !baseTask.isCanceled) {
                baseTask.cancel()
                delugeExecutionThreadPool.remove(threadName)
            }
        }
        delugeExecutionThreadPool.put(threadName, this)

        if (zcFieldLayout != null) {
            if (executionState == 104) {
                // For a decision check box, the loader is shown in place of the switch, which
                // stays hidden until thenDoUiRelatedWork restores it.
                if(field.type == ZCFieldType.DECISION_CHECK_BOX) {
                    fieldExecutionLoader = zcFieldLayout.findViewById<View>(R.id.fieldExecutionLoader) as View
                    fieldExecutionLoader!!.visibility = View.VISIBLE
                    val switchButton = zcFieldLayout.findViewById<SwitchCompat>(R.id.switchButton)
                    switchButton.visibility = View.GONE
                } else {
                    fieldExecutionLoader = zcFieldLayout.findViewById<View>(R.id.fieldExecutionLoader) as View
                    fieldExecutionLoader!!.visibility = View.VISIBLE
                }
            } else if (executionState == 118) {
                // State 118 shows a loader only for adjust-location fields, where the address
                // loader replaces the location icon.
                if (field.isAdjustLocation) {
                    fieldExecutionLoader = zcFieldLayout.findViewById<View>(R.id.addressLoader) as ProgressBar
                    val darLocationIn = zcFieldLayout.findViewById<ZCCustomTextView>(R.id.location_icon)
                    fieldExecutionLoader!!.visibility = View.VISIBLE
                    darLocationIn.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Runs on a Needle pool thread; runBlocking blocks that thread until doWorkSync returns. A
     * returned exception reaches thenDoUiRelatedWork, and null means success.
     */
    override fun doWork():ZCException? {
        return runBlocking {
            doWorkSync()
        }
    }

    private suspend fun doWorkSync():ZCException? {
        if (executionState == 104) {
            // In state 104 a null field is treated as success and does nothing.
            val field = executionField ?: return null
            if (field.isSubformField) {
                val baseForm = field.baseForm!!
                val subFormField = baseForm.baseSubFormField
                try {
                    // subFormEntryPosition is used as one-based, so position 3 reads entry index
                    // 2. Any exception from this block, including from this lookup, is wrapped and
                    // returned instead of thrown.
                    val counts = subFormField!!.subFormEntryPosition
                    val entry = subFormField.getSubFormEntry(counts - 1)
                    entry.recordId
                    // Steps run in order: media upload, Zia calculation, on-user-input actions,
                    // then formula or dynamic pick list actions; the first exception skips the
                    // remaining steps.
                    if (ZCFieldType.isMediaField(field.type)) {
                        FileUploader.uploadFileForFieldAction(field)
                    }

                    if (field.isHasZiaField) {
                        field.ziaFieldCalculate()
                    }

                    if (field.isHasOnUserInput) {
                        baseForm.onUserInputForSubFormField(field)
                    }

                    if (field.isHasOnUserInputForFormula || field.isHasDynamicPickList) {
                        baseForm.onUserInputForSubFormFieldForFormula(field, false, false, false)
                    }
                } catch (e: Exception) {
                    return ZCException("message", e)
                }
            } else {
                // When a button click is already pending, the fragment keeps its action loader;
                // thenDoUiRelatedWork replays the click once no tasks remain.
                if (tFragment.isbuttonClickDone()) {
                    tFragment.setRetainActionLoader(true)
                }
                try {
                    if (ZCFieldType.isMediaField(field.type)) {
                        FileUploader.uploadFileForFieldAction(field)
                    }
                    if (field.isHasZiaField) {
                        field.ziaFieldCalculate()
                    }
                    // Runs the field's actions after the upload and the Zia calculation; it is not
                    // gated by a flag, unlike the subform branch.
                    field.executeDelugeActions(null, false)
                } catch (e: Exception) {
                    return ZCException("message", e)
                }
            }
        } else if (executionState == 118) {
            val field = executionField
            // Exceptions in this branch are not caught, unlike in state 104. The address flag is
            // cleared before geocoding, whatever its result.
            val pRecord = field!!.previousRecordValue
            val record = field.recordValue
            address = pRecord!!.displayValue
            pRecord.addressValueChange = false
            latlng = ZCBaseUtil.getLatLongFromGeocoder(address)
            if (latlng.isNotEmpty()) {
                // The result is split on ", ", so "12.97, 77.59" gives latitude "12.97" and
                // longitude "77.59"; an empty result clears both values instead.
                val lalong = latlng.split(", ")
                record!!.latitude = lalong[0]
                record.longitude = lalong[1]
            } else {
                record!!.latitude = ""
                record.longitude = ""
            }
        }
        return null
    }

    /**
     * Runs on the UI thread with doWork's result and takes one of three paths: fragment added with
     * an error, fragment added with success, or fragment detached.
     */
    override fun thenDoUiRelatedWork( ex : ZCException ?) {
        if (tFragment.isAdded) {
            if (ex != null) {
                tFragment.writeLog("FieldDelugeTask.thenDoUiRelatedWork", "Error occurred")
                // On error, only the loader or switch is restored and the task is unregistered;
                // there is no rebuild and no follow-up run.
                if (executionState == 104) {
                    if (zcFieldLayout != null) {
                        if (executionField!!.type == ZCFieldType.DECISION_CHECK_BOX) {
                            fieldExecutionLoader = zcFieldLayout.findViewById<View>(R.id.fieldExecutionLoader) as View
                            fieldExecutionLoader!!.visibility = View.GONE
                            val switchButton = zcFieldLayout.findViewById<SwitchCompat>(R.id.switchButton)
                            switchButton.visibility = View.VISIBLE
                        } else {
                            fieldExecutionLoader?.visibility = View.GONE
                        }
                    }
                    delugeExecutionThreadPool.remove(threadName)
                } else if (executionState == 118) {
                    if (zcFieldLayout != null) {
                        if(executionField!!.isAdjustLocation)
                            fieldExecutionLoader?.visibility = View.GONE
                    }
                    delugeExecutionThreadPool.remove(threadName)
                }
            } else {
                if (executionState == 104) {
                    if (zcFieldLayout != null) {
                        if (executionField!!.type == ZCFieldType.DECISION_CHECK_BOX) {
                            fieldExecutionLoader = zcFieldLayout.findViewById<View>(R.id.fieldExecutionLoader) as View
                            fieldExecutionLoader!!.visibility = View.GONE
                            val switchButton =
                                zcFieldLayout.findViewById<SwitchCompat>(R.id.switchButton)
                            switchButton.visibility = View.VISIBLE
                        } else {
                            fieldExecutionLoader?.visibility = View.GONE
                        }
                    }
                    // After successful actions, the form UI is rebuilt with true.
                    tFragment.reBuildUI(true)
                    delugeExecutionThreadPool.remove(threadName)
                } else if (executionState == 118) {
                    if (zcFieldLayout != null) {
                        if (executionField!!.isAdjustLocation) {
                            fieldExecutionLoader?.visibility = View.GONE
                            val record = executionField.recordValue
                            // With coordinates, the address hint is shown, and the themed icon
                            // with a bordered background appears only when both coordinates are
                            // valid. Without coordinates, a non-empty address gets the not-found
                            // message, while an empty one gets the prompt to enter an address.
                            val displayAddress =
                                zcFieldLayout.findViewById<ZCCustomTextView>(R.id.fieldValueLatLng)
                            val locationIcon =
                                zcFieldLayout.findViewById<ZCCustomTextView>(R.id.location_icon)
                            val msgView = zcFieldLayout.findViewById<ZCCustomTextView>(R.id.latLngValueInfo)
                            val latLngBg = zcFieldLayout.findViewById<View>(R.id.backgroundForLatLong)
                            locationIcon.visibility = View.VISIBLE
                            displayAddress.visibility = View.VISIBLE
                            locationIcon.visibility = View.VISIBLE
                            msgView.visibility = View.VISIBLE
                            if (latlng.isNotEmpty()) {
                                displayAddress.text = latlng
                                msgView.text = tFragment.context!!.resources.getString(R.string.form_addressfield_label_adjustlocationtoimproveaccuracy)
                                msgView.setTextColor(tFragment.context!!.resources.getColor(R.color.address_field_lat_lng_info_text_color))
                                if (ZCBaseUtil.isValidCoordinate(record!!.latitude) && ZCBaseUtil.isValidCoordinate( record!!.longitude)) {
                                    locationIcon.setTextColor(ZCBaseUtil.getThemeColor(tFragment.context!!))
                                    latLngBg.background = tFragment.context!!.resources.getDrawable(R.drawable.bg_border_address_lat_lng_in_form)
                                } else {
                                    locationIcon.setTextColor(tFragment.context!!.resources.getColor(R.color.address_field_location_icon_disabled_color))
                                    latLngBg.background = tFragment.context!!.resources.getDrawable(R.drawable.bg_address_lat_lng_in_form)
                                }
                            } else {
                                displayAddress.text = ""
                                latLngBg.background = tFragment.context!!.resources.getDrawable(R.drawable.bg_address_lat_lng_in_form)
                                locationIcon.setTextColor(tFragment.context!!.resources.getColor(R.color.address_field_location_icon_disabled_color))
                                if (!address.isNullOrEmpty()) {
                                    msgView.text = tFragment.context!!.resources.getString(R.string.form_addressfield_label_mapserviceunabletofindaddress)
                                    msgView.setTextColor(tFragment.context!!.resources.getColor(R.color.address_field_location_not_found_text_color))
                                } else {
                                    msgView.text = tFragment.context!!.resources.getString(R.string.form_addressfield_label_enteraddresstoplotonmap)
                                    msgView.setTextColor(tFragment.context!!.resources.getColor(R.color.address_field_lat_lng_info_text_color))
                                }
                            }
                        }
                    }
                    // The task is removed before chaining. A chained state-104 run for the same
                    // field re-registers through preExecute, so the map is not empty at the check
                    // below and the click replay waits for that run.
                    delugeExecutionThreadPool.remove(threadName)
                    if (executionField!!.isHasOnUserInput) {
                        FieldDelugeTask.executeFieldDeluge(
                            executionField,
                            104,
                            formVM,
                            tFragment
                        )
                    } else if (executionField.isHasOnUserInputForFormula) {
                        FieldDelugeTask.executeFieldDeluge(
                            executionField,
                            104,
                            formVM,
                            tFragment
                        )
                    }
                }
            }
            // Only the last finishing task replays; isButtonClickDone is reset before
            // doButtonClick, so a later empty map does not click again.
            if (delugeExecutionThreadPool.size == 0) {
                if (formVM.isButtonClickDone) {
                    formVM.isButtonClickDone = false
                    tFragment.doButtonClick(formVM.zcButton!!, false)
                }
                if(tFragment.isSubmitAfterScan)
                    tFragment.submitAfterScan()
            }
        } else {
            // A detached fragment gets no view updates. Only subform fields replay the click
            // through baseFragmentMethodInterface, and only when this was the last registered
            // task.
            delugeExecutionThreadPool.remove(threadName)
            if (executionField!!.isSubformField) {
                if (baseFragmentMethodInterface != null && delugeExecutionThreadPool.size == 0) {
                    val baseFragment = baseFragmentMethodInterface
                    if (baseFragment!!.isbuttonClickDone()) {
                        baseFragment.setButtonClickDone(false)
                        baseFragment.doButtonClick(baseFragment.getZCButton(), false)
                    }
                    if (baseFragment.isSubmitAfterScanEnabled)
                        baseFragment.submitAfterScan()
                    baseFragmentMethodInterface = null
                }
            }
        }
    }
}
