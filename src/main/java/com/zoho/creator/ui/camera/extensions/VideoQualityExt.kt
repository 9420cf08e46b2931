/*
 * Maps a CameraX video Quality to a numeric code or a ratio string. In both functions the result
 * depends only on the quality argument.
 */
package com.zoho.creator.ui.camera.extensions

import androidx.camera.video.Quality

/**
 * Gives 1 for UHD, FHD and HD and 0 for SD. Any other Quality throws
 * UnsupportedOperationException.
 */
fun Quality.getAspectRatio(quality: Quality): Int {
    return when (quality) {
        Quality.UHD, Quality.FHD, Quality.HD -> 1
        Quality.SD -> 0
        else -> throw UnsupportedOperationException()
    }
}

fun Quality.getAspectRatioString(quality: Quality, vertical: Boolean): String {
    val ratio = when (quality) {
        Quality.UHD, Quality.FHD, Quality.HD ->
            Pair(16, 9)
        Quality.SD ->
            Pair(4, 3)
        else ->
            throw UnsupportedOperationException()
    }
    // FHD with vertical true gives "V,9:16". SD with vertical false gives "H,4:3".
    return if (vertical) "V," + ratio.second + ":" + ratio.first else "H," + ratio.first + ":" + ratio.second
}
