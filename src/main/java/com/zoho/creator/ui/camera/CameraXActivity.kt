/*
 * Host activity for CameraXFragment. It inflates a layout holding one container, puts the fragment
 * in it, and passes permission results and back presses to that fragment.
 */
package com.zoho.creator.ui.camera

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.ui.camera.databinding.ActivityCameraxBinding
import com.zoho.creator.ui.camera.fragment.CameraXFragment

class CameraXActivity: AppCompatActivity() {

    private lateinit var activityCameraxBinding: ActivityCameraxBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityCameraxBinding = ActivityCameraxBinding.inflate(layoutInflater)
        setContentView(activityCameraxBinding.root)
        val fragment = CameraXFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // replace drops any fragment already in the container before adding the new
        // CameraXFragment.
        fragmentTransaction.replace(activityCameraxBinding.fragmentPlace.id, fragment)
        fragmentTransaction.commit()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are forwarded only while the container holds a CameraXFragment; otherwise only
        // super handles them. The spread into arrayOf turns Array<out String> into the
        // Array<String> the fragment's method takes.
        if (supportFragmentManager.findFragmentById(activityCameraxBinding.fragmentPlace.id) is CameraXFragment) {
            (supportFragmentManager.findFragmentById(activityCameraxBinding.fragmentPlace.id) as CameraXFragment?)!!.onRequestPermissionsResult(requestCode,arrayOf(*permissions),grantResults)
        }
    }

    override fun onBackPressed() {
        // The fragment's onBackPressed runs before the activity's own back handling.
        if (supportFragmentManager.findFragmentById(activityCameraxBinding.fragmentPlace.id) is CameraXFragment) {
            (supportFragmentManager.findFragmentById(activityCameraxBinding.fragmentPlace.id) as CameraXFragment?)!!.onBackPressed()
        }
        // This runs whether or not a CameraXFragment was found, so the fragment cannot stop the
        // activity's back navigation.
        super.onBackPressed()

    }

}
