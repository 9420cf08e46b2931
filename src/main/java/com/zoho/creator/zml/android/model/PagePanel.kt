/*
 * Container of type 3 that also keeps a separate list of related elements, which is consulted only
 * for membership checks.
 */
package com.zoho.creator.zml.android.model

class PagePanel : PageElementContainer(3) {
    private val relatedChildElements: MutableList<RelatedElement> by lazy { mutableListOf() }
    var dspZMLId: String? = ""

    fun addRelatedChildElements(relatedElement: RelatedElement?) {
        if (relatedElement == null) return
        relatedChildElements.add(relatedElement)
    }

    /**
     * A null argument gives false; otherwise membership follows RelatedElement's equals.
     */
    fun hasRelatedChildElement(relatedElement: RelatedElement?) =
        relatedElement?.let {
            relatedChildElements.contains(it)
        } ?: false

}
