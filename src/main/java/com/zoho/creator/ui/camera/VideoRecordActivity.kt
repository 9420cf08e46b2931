/*
 * Activity that shows VideoRecordFragment in a portrait-locked screen. It inflates its binding,
 * locks the orientation and places the fragment in the binding's container.
 */
package com.zoho.creator.ui.camera

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.ui.camera.databinding.ActivityVideoRecordBinding
import com.zoho.creator.ui.camera.fragment.VideoRecordFragment

class VideoRecordActivity : AppCompatActivity() {

    private var _viewBinder: ActivityVideoRecordBinding? = null
    /**
     * Non-null view of the binding. Reading it before onCreate sets _viewBinder throws a
     * NullPointerException.
     */
    val viewBinder: ActivityVideoRecordBinding
        get() = _viewBinder!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _viewBinder = ActivityVideoRecordBinding.inflate(layoutInflater)
        val view: View = viewBinder.root
        setContentView(view)
        // Portrait is requested after the content view is set. This happens on every onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        val fragment = VideoRecordFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(viewBinder.fragmentPlace.id, fragment)
        fragmentTransaction.commit()
    }
}
