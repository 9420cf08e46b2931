/*
 * Collects the related elements for one pair of app and component link names, and
 * ZMLPage.getRelatedElements matches against that pair.
 */
package com.zoho.creator.zml.android.model

class RelatedComponent(
    index: Int,
    val appLinkName: String,
    val componentLinkName: String,
    timeStamp: Long
) {
    private val relatedElementList = ArrayList<RelatedElement>()

    /**
     * Exposes the backing list as a read-only view, so later addRelatedElement calls show up in
     * it.
     */
    @get:JvmName("getRelatedElements")
    val relatedElements: List<RelatedElement>
        get() = relatedElementList

    fun addRelatedElement(relatedElement: RelatedElement) {
        relatedElementList.add(relatedElement)
    }

    fun setEnvironment(environment: String) {
    }
}
