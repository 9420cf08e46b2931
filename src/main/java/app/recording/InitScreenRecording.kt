/*
 * Event payload that asks for screen recording with the given ZAQData.
 */
package app.recording

data class InitScreenRecording(val zaqData: ZAQData)
