/*
 * Workspace identity plus two flags that are set after construction. The JvmName-renamed property
 * getters leave getName and getWorkSpaceId as the plain Java getters.
 */
package com.zoho.creator.framework.model

/**
 * A workspace the user belongs to: name is the owner name used in application paths. A super
 * admin workspace is the user's own.
 */
class ZCWorkSpace(@get:JvmName("workSpaceIdProp") val workSpaceId: String, @get:JvmName("nameProp") val name: String, val displayName: String) {
    var isSuperAdmin = false
    var isC6WorkSpace = false

    fun getName(): String {
        return name
    }

    fun getWorkSpaceId(): String {
        return workSpaceId
    }
}
