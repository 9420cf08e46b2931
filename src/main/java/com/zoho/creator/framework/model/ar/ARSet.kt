/*
 * A plain holder for an AR set. models starts empty and is replaced as a whole rather than added
 * to.
 */
package com.zoho.creator.framework.model.ar

/** A named group of AR models; a marker set places its models on marker images. */
class ARSet(val name: String, val type: Type, val id: String) {

    enum class Type {
        MODEL_SET,
        MARKER_SET
    }

    var models: List<ARModel> = ArrayList()
}
