package com.zoho.creator.framework.utils

import android.os.Parcel
import android.os.Parcelable
import com.zoho.creator.framework.model.components.ZCComponentType
import java.io.File
import java.util.Date

/**
 * Describes one server call for error reports: what was called and on which application and
 * component. Each request's description is also appended to the user-accessed-informations log
 * file, which the error report can attach.
 */
class ZCAPI(
    val apiName: String?,
    val appLinkName: String?,
    val appOwner: String?,
    val componentType: ZCComponentType?,
    val componentLinkName: String?,
    val additionalInfo: String?
) : Parcelable {

    private var accessedTime = Date()

    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()?.let { ZCComponentType.valueOf(it) },
        parcel.readString(),
        parcel.readString()
    ) {
        accessedTime = Date(parcel.readLong())
    }

    /**
     * The application owner is left out for code-signed apps, whose reports go to the app's own
     * developer.
     */
    fun getZCAPIDetails(isForCodeSignedApp: Boolean): String {
        val builder = StringBuilder()
        builder.append("API Name: ").append(apiName).append('\n')
        if (!isForCodeSignedApp) {
            builder.append("Application Owner: ").append(appOwner).append('\n')
        }
        builder.append("Application Link Name: ").append(appLinkName).append('\n')
        builder.append("Component Type: ").append(componentType?.typeConstant).append('\n')
        builder.append("Component Link Name: ").append(componentLinkName).append('\n')
        if (additionalInfo != null) {
            builder.append(additionalInfo).append('\n')
        }
        builder.append("Accessed Time: ").append(accessedTime).append('\n')
        return builder.toString()
    }

    internal fun writeToUserAccessedInformations() {
        if (apiName == null || ZOHOCreator.buildConfiguration.disableWritingLogs) {
            return
        }
        appendToFile(USER_ACCESSED_INFORMATIONS_FILE, getZCAPIDetails(false) + "\n")
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(apiName)
        dest.writeString(appLinkName)
        dest.writeString(appOwner)
        dest.writeString(componentType?.name)
        dest.writeString(componentLinkName)
        dest.writeString(additionalInfo)
        dest.writeLong(accessedTime.time)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ZCAPI> {

        private const val USER_ACCESSED_INFORMATIONS_FILE = "UserAccessedInformations.txt"
        private const val LOG_MESSAGE_FILE = "LogMessages.txt"
        private const val PAYMENT_HANDLING_INFO_FILE = "PaymentHandlingInfo.txt"

        override fun createFromParcel(parcel: Parcel): ZCAPI {
            return ZCAPI(parcel)
        }

        override fun newArray(size: Int): Array<ZCAPI?> {
            return arrayOfNulls(size)
        }

        private fun getFile(name: String): File {
            return File(ZOHOCreator.filesDir, name)
        }

        private fun appendToFile(name: String, text: String) {
            try {
                getFile(name).appendText(text)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Null while nothing has been written yet.
         */
        @JvmStatic
        fun getFilePathOfUserAccessedInformations(): String? {
            val file = getFile(USER_ACCESSED_INFORMATIONS_FILE)
            return if (file.exists()) file.absolutePath else null
        }

        @JvmStatic
        fun writeCrashLog(crashLog: String) {
            appendToFile(USER_ACCESSED_INFORMATIONS_FILE, "Crash Log: $crashLog\n\n")
        }

        @JvmStatic
        fun deleteAllUserAccessedInfoFiles() {
            getFile(USER_ACCESSED_INFORMATIONS_FILE).delete()
        }

        @JvmStatic
        fun deleteLogMessageFile() {
            getFile(LOG_MESSAGE_FILE).delete()
        }

        @JvmStatic
        fun writePaymentHandlingInfoInFile(info: String) {
            appendToFile(PAYMENT_HANDLING_INFO_FILE, info)
        }

        @JvmStatic
        fun deletePaymentHandlingInfoFile() {
            getFile(PAYMENT_HANDLING_INFO_FILE).delete()
        }
    }
}
