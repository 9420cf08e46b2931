/*
 * Uploads one record value's file on its own thread, blocking on the suspending upload call and
 * doing nothing when isNetworkAvailable is false. Any exception adds the value to the form's
 * failed list. Afterwards the thread deregisters by threadName and asks the form utility to check
 * completion.
 */
package com.zoho.creator.framework.model.components.form

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import kotlinx.coroutines.runBlocking

class FileUploaderThread(val recordValue: ZCRecordValue, val zcForm: ZCForm, val isNetworkAvailable:Boolean) : Thread() {

    /**
     * This name is passed to removeFileuploadThread when the run ends and is empty by default.
     */
    var threadName: String = ""

    var isInteruptionOccured = false

    override fun run() {
        if (isNetworkAvailable) {
            try {
                runBlocking {
                    FileUploader.doFileUpload(recordValue, zcForm)
                }
            } catch (e: ZCException) {
                zcForm.addToFailedFileuploadFields(recordValue)
                e.printStackTrace()
            } catch (e: Exception) {
                zcForm.addToFailedFileuploadFields(recordValue)
                e.printStackTrace()
            } finally {
                if (isInteruptionOccured) {
                    recordValue.setFileValueId("")
                }

                zcForm.removeFileuploadThread(threadName)

                ZOHOCreatorFormUtil.checkFileUploadComplete(zcForm)
            }
        }

    }
}
