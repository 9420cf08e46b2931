/*
 * Writes an ARModel into an Android Parcel, which Robolectric provides, reads it back through
 * CREATOR, and checks markers, camera position and annotations survive the trip. It then checks
 * that clone gives the copy a list of annotations separate from the original's.
 */
package com.zoho.creator.framework.model

import android.os.Parcel
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARModelAnnotation
import com.zoho.creator.framework.model.ar.Vector3D
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ARModelTest {

    @Test
    fun keepsMarkersAndAnnotationsThroughAParcelAndCopiesTheAnnotationList() {
        val model = ARModel("Chair", "7", "chair.glb", null, "chair.png", true)
        model.markers = listOf(ARModel.Marker("m1.jpg"), ARModel.Marker("m2.jpg"))
        model.cameraPosition = Vector3D(1f, 2f, 3f)
        val note = ARModelAnnotation()
        note.title = "Leg"
        note.geometryPosition = Vector3D(0.5f, 0f, 0f)
        model.annotations = mutableListOf(note)

        val parcel = Parcel.obtain()
        model.writeToParcel(parcel, 0)
        // The read must start from the beginning. Without rewinding, createFromParcel would start
        // at the end of what was just written.
        parcel.setDataPosition(0)
        val read = ARModel.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        assertEquals(listOf("m1.jpg", "m2.jpg"), read.markers!!.map { it.fileKey })
        assertEquals(3f, read.cameraPosition!!.z)
        assertEquals("Leg", read.annotations!![0].title)
        assertEquals(0.5f, read.annotations!![0].geometryPosition.x)
        // The model file URL was constructed as null, and it must come back as null.
        assertNull(read.modelFileUrl)

        // Adding to the copy's annotations must leave the original with its single annotation.
        val copy = model.clone()
        copy.annotations!!.add(ARModelAnnotation())
        assertEquals(1, model.annotations!!.size)
    }
}
