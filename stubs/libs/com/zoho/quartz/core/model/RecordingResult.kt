/*
 * Stand-in for the screen-recording SDK's result type (com.zoho.quartz, not served). The feedback
 * screen only passes it along; nothing here records the screen.
 */
package com.zoho.quartz.core.model

class RecordingResult
