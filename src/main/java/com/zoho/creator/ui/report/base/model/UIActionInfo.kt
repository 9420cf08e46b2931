package com.zoho.creator.ui.report.base.model

/**
 * The payload a report UI action carries to its handler; each action reads its own kind.
 */
interface UIActionInfo
