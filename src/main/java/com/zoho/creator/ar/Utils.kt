/*
 * Stateless helpers that check model file extensions, convert dp to pixels, and turn Sceneform
 * vectors and hit points into Float3 and Point3 values.
 */
package com.zoho.creator.ar

import android.content.Context
import android.net.Uri
import android.util.TypedValue
import android.webkit.MimeTypeMap
import com.google.android.filament.utils.Float3
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.math.Vector3
import com.zoho.creator.ar.model.Point3

object Utils {
    fun isGltfFile(uri: Uri): Boolean{
        // Lowercasing makes the check ignore case, so "scene.GLB" gives "glb" and matches.
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase();
        return (extension == "gltf" || extension == "glb")
    }
    fun dp2px(dip:Int,context: Context):Int{
        val r = context.resources
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dip.toFloat(), r.displayMetrics)
        // toInt truncates; for example, 10 dp at density 1.75 gives 17.5 and returns 17.
        return px.toInt();
    }

    fun getFloat3(vector3: Vector3):Float3{
        return Float3(vector3.x,vector3.y,vector3.z)
    }
    fun getPoint3(hitResult: HitTestResult):Point3{
        return hitResult.point.let {
            Point3(it.x,it.y,it.z)
        }
    }
}
