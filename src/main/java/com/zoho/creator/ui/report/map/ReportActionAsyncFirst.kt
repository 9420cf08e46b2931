package com.zoho.creator.ui.report.map

import com.zoho.creator.ui.base.AsyncProperties

object ReportActionAsyncFirst :  (AsyncProperties) -> Unit {
    /**
     * Intentionally a no-op.
     */
    override fun invoke(asyncProperties: AsyncProperties) {
        // Keeps the default async properties.
    }
}
