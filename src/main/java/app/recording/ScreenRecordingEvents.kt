/*
 * Broadcasts screen-recording start requests to collectors through a shared flow that keeps the
 * latest one.
 */
package app.recording

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class ScreenRecordingEvents {

    // Replays the latest event to new collectors
    private val channel = MutableSharedFlow<InitScreenRecording>(replay = 1)
    val flow: SharedFlow<InitScreenRecording> = channel


    /**
     * tryEmit never suspends, so callers outside coroutines can post requests.
     */
    fun initRecording(zaqData: ZAQData) {
        channel.tryEmit(InitScreenRecording(zaqData))
    }

    companion object
}
