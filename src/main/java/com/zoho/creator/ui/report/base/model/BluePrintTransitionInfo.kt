/*
 * Holds the blueprint, transition and record IDs for a blueprint transition UI action.
 */
package com.zoho.creator.ui.report.base.model

class BluePrintTransitionInfo(val bluePrintId: String, val transitionId: String, val recordId: String): UIActionInfo
