/*
 * Immutable value holding the device state for a feedback report: orientation, network status,
 * battery level, edge status, total RAM and session start time.
 */
package app.feedback

import app.session2.Orientation

data class DeviceMetaInfo(
    val orientation: Orientation,
    val networkStatus: Int,
    val batteryLevel: Int,
    val edgeStatus: String,
    val totalRam: String,
    val sessionStartTime: Long
) {
     /**
      * Logs under the label IZADeviceMetaInfo, not the class name.
      */
     override fun toString() =
        "IZADeviceMetaInfo(orientation=$orientation, " +
                "networkStatus=$networkStatus, " +
                "batteryLevel=$batteryLevel, " +
                "edgeStatus=$edgeStatus, " +
                "totalRam=$totalRam, " +
                "sessionStartTime=$sessionStartTime)"


}
