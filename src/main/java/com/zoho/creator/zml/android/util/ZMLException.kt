package com.zoho.creator.zml.android.util

/**
 * Raised when a ZML string cannot be read; code 501 marks a parse failure.
 */
class ZMLException(val code: Int, message: String?) : Exception(message)
