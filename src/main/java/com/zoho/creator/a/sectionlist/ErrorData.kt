package com.zoho.creator.a.sectionlist

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.ui.base.AsyncProperties

/** What the section list shows instead of the sections. */
sealed class ErrorData

/** A plain message, e.g. that the application has no components. */
class GenericError(val message: String) : ErrorData()

/** A work app whose setup the admin has not finished. */
class WorkAppSetupInCompleteError : ErrorData()

/** A failed fetch, shown with its reload page. */
class ZCExceptionError(val exception: ZCException, val asyncProperties: AsyncProperties) : ErrorData()
