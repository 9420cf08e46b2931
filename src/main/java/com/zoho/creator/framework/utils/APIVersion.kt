/*
 * Names the two server API generations the framework distinguishes between.
 */
package com.zoho.creator.framework.utils

/**
 * V1 is the older XML/form-post API, V2 the JSON API under /api/v2 and /mobileapi/v2.
 */
enum class APIVersion {
    V1,
    V2
}
