package com.zoho.creator.ui.report.base

import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport

/**
 * A related block of a record's summary, as RelatedRecordsListActivity lists it (handed over under
 * "RelatedBlockReport"): the base report and its record, the block of the summary that shows the
 * related records (parentDatablock) and the related block itself, with the report of its records.
 */
class RelatedBlockInstanceHolder(
    val baseReport: ZCReport,
    val record: ZCRecord,
    val parentDatablock: ZCDatablock?,
    val datablock: ZCDatablock,
    val relatedReport: ZCReport
)
