/*
 * Sends a record value's file to the server and stores the id the server returns. doFileUpload
 * chooses the target form and field path, turns the picked content into a stream with
 * getFileStream, builds the URL through FormAPI.V2.fileUploadURL, sends it with
 * NetworkUtil.uploadFile, and parses the reply with getFileId into recordValue.fileValueId.
 * uploadFileForFieldAction runs the same upload straight after a pick, but only when no id is
 * stored yet.
 */
package com.zoho.creator.framework.model.components.form

import android.graphics.Bitmap
import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Uploads the files picked for file, image, audio, video and signature fields. The server keeps
 * the file and answers with its id, which the submit then sends as the field's value.
 */
object FileUploader {

    /**
     * Uploads the file of recordValue for form and stores the id the server gave it in
     * fileValueId. A subform field's file goes to the parent form as "subform.field".
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun doFileUpload(recordValue: ZCRecordValue, form: ZCForm) {
        val field = recordValue.field
        var uploadForm = form
        var fieldLinkName = field.fieldName
        // Only a subform field in a form with a baseSubFormField is redirected. For example, field
        // "photo" in subform field "items" uploads as "items.photo" to the subform field's
        // baseForm, or to form itself when that baseForm is null.
        val subFormField = form.baseSubFormField
        if (field.isSubformField && subFormField != null) {
            uploadForm = subFormField.baseForm ?: form
            fieldLinkName = subFormField.fieldName + "." + field.fieldName
        }
        // With no stream, no bitmap and no existing file, the upload ends quietly and fileValueId
        // keeps its old value.
        val fileStream = getFileStream(recordValue) ?: return
        val urlPair = FormAPI.V2.fileUploadURL(
            uploadForm.appOwner, uploadForm.appLinkName, uploadForm.componentLinkName, fieldLinkName,
            uploadForm.formType, ArrayList(), uploadForm.getZCApp()
        )
        // The name falls back from fileName, to the last part of filePath, to the field name. For
        // example, no fileName with filePath "/x/a.jpg" gives "a.jpg", while an empty path makes
        // File(...).name empty and gives the field name.
        val fileName = recordValue.fileName ?: File(recordValue.filePath).name.ifEmpty { field.fieldName }
        // use closes the stream once the upload returns or throws.
        val response = fileStream.use { NetworkUtil.uploadFile(urlPair, it, fileName) }
        // Any status other than 200 throws a ZCException carrying a localized message, with the
        // status in its detail text, and fileValueId is not set.
        if (response.statusCode != 200) {
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "File upload failed with status " + response.statusCode)
        }
        // The id can be empty here, when the JSON reply has no data object or no file_id.
        recordValue.fileValueId = getFileId(response.response)
    }

    /** Uploads a field's newly picked file at once, for the field's scripts to see it. */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun uploadFileForFieldAction(field: ZCField) {
        val recordValue = field.recordValue ?: return
        val form = field.baseForm ?: return
        // Only a picked file that has no id yet is uploaded, so a second call after a successful
        // upload sends nothing.
        if (recordValue.isFileSelected && recordValue.fileValueId.isEmpty()) {
            doFileUpload(recordValue, form)
        }
    }

    /**
     * The picked content, as annotated where it was: a stream as given, a bitmap as JPEG (as PNG
     * when it has transparency, such as a signature's ink on no background), else the file at filePath.
     */
    private fun getFileStream(recordValue: ZCRecordValue): InputStream? {
        // Annotated content takes priority over the original pick.
        val fileValue = recordValue.annotatedFileValue ?: recordValue.fileValue
        if (fileValue is InputStream) {
            return fileValue
        }
        if (fileValue is Bitmap) {
            val bytes = ByteArrayOutputStream()
            // JPEG cannot store alpha, so any bitmap with transparency goes out as PNG to keep it.
            // Quality 100 keeps the most detail in a JPEG, and PNG ignores the quality value.
            fileValue.compress(if (fileValue.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, bytes)
            return ByteArrayInputStream(bytes.toByteArray())
        }
        val file = File(recordValue.filePath)
        // An empty path or a missing file gives null, which doFileUpload treats as nothing to
        // upload.
        return if (recordValue.filePath.isNotEmpty() && file.exists()) FileInputStream(file) else null
    }

    /** The id in {"data":{"file_id":"..."}}, or the whole answer when it is not JSON. */
    private fun getFileId(response: String): String {
        val text = response.trim()
        // A reply that does not start with "{" after trimming is taken whole as the id.
        if (!text.startsWith("{")) {
            return text
        }
        // A missing data object gives an empty id, and optString also gives an empty string for a
        // missing file_id. Text that starts with "{" but is not valid JSON throws JSONException
        // from the constructor.
        val data = JSONObject(text).optJSONObject("data") ?: return ""
        return data.optString("file_id")
    }
}
