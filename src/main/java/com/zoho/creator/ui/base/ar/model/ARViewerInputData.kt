/*
 * Carries the component a viewer opens from, plus optional record, model, marker-set and field
 * inputs; each optional value starts null and is set after construction.
 */
package com.zoho.creator.ui.base.ar.model

import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCField

class ARViewerInputData(val zcComponent: ZCComponent) {
    var recordId: String? = null
    var inputARModel: ARModel? = null
    var inputMarkerSetIds: List<String>? = null
    var inputMarkerSets: List<ARSet>? = null
    var arField: ZCField? =null
}
