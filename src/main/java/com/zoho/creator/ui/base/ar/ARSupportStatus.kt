package com.zoho.creator.ui.base.ar

/**
 * Marks an Int that holds an AR support status: 0 unknown, 1 supported, 2 unsupported.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ARSupportStatus
