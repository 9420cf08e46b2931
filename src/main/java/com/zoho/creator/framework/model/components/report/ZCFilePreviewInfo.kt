/*
 * Holds a file's preview status, size and id, and compares instances by value across all three
 * fields.
 */
package com.zoho.creator.framework.model.components.report

class ZCFilePreviewInfo(val previewStatus:Int,val fileSize:String,val fileId:String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ZCFilePreviewInfo) return false
        return previewStatus == other.previewStatus && fileSize == other.fileSize && fileId == other.fileId
    }

    override fun hashCode(): Int {
        // Combines the same three fields that equals compares, multiplying by 31 at each step, so
        // equal objects always get equal hashes.
        return (previewStatus * 31 + fileSize.hashCode()) * 31 + fileId.hashCode()
    }

    override fun toString(): String {
        return "ZCFilePreviewInfo(previewStatus=$previewStatus, fileSize=$fileSize, fileId=$fileId)"
    }
}
