/*
 * Tracks whether data has not been fetched yet, is being fetched, or has already been fetched.
 */
package com.zoho.creator.framework.utils

enum class ZCDataFetchState {
    NOT_FETCHED,
    IN_PROGRESS,
    DATA_FETCHED,
}
