/*
 * Hosts the annotation view for the image given as the launch intent's data, wires the four
 * draw-style buttons and the reset button to it, and on done writes the marked-up bitmap as a PNG
 * in the cache directory. It then starts the feedback screen with that file's URI and the context
 * extras and finishes itself. If the view cannot load the image, its error callback closes this
 * screen.
 */
package com.zoho.zennonix.feedback.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.feedback.R
import com.zoho.zennonix.feedback.annotation.IZAImageAnnotation
import java.io.File
import java.io.FileOutputStream

/**
 * Lets the user mark up a screenshot (arrow, blur, freehand, rectangle) and passes the result on
 * to the feedback screen as its attachment.
 */
class IZAImageAnnotationActivity : AppCompatActivity() {

    private lateinit var annotation: IZAImageAnnotation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zanalytics_image_annotation_screen)
        annotation = findViewById(R.id.zanalytics_annotation_view)
        annotation.imageUri = intent.data
        annotation.bitmapFromUriError = { finish() }

        // The clicked view itself is passed to setDrawStyle, not a style value.
        val styleButtons = listOf(
            R.id.zanalytics_annotation_arrow, R.id.zanalytics_annotation_blur,
            R.id.zanalytics_annotation_freehand, R.id.zanalytics_annotation_rectangle
        )
        styleButtons.forEach { id ->
            findViewById<View>(id).setOnClickListener { annotation.viewModel.setDrawStyle(it) }
        }
        findViewById<Button>(R.id.zanalytics_annotation_reset).setOnClickListener { annotation.reset() }
        findViewById<Button>(R.id.zanalytics_annotation_done).setOnClickListener { attachAndContinue() }
    }

    private fun attachAndContinue() {
        // The name comes from the fileName extra with a fixed default; FileOutputStream overwrites
        // an existing file of that name.
        val file = File(cacheDir, intent.getStringExtra("fileName") ?: "ZohoZennonixReportBug.png")
        // PNG is lossless and ignores the quality argument; use closes the stream even if compress
        // throws.
        FileOutputStream(file).use { annotation.getBitmapOfZAImageAnnotation().compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The feedback screen reads these extras with getStringExtra, so the integer extras are
        // turned into strings here; missing ones become "0" for orientation and type and "1" for
        // source.
        startActivity(
            Intent(this, IZAFeedbackActivity::class.java)
                .putExtra(IZAFeedbackActivity.ATTACHMENT, Uri.fromFile(file).toString())
                .putExtra("previousScreenName", intent.getStringExtra("previousScreenName"))
                .putExtra("orientation", intent.getIntExtra("orientation", 0).toString())
                .putExtra("source", intent.getIntExtra("source", 1).toString())
                .putExtra("type", intent.getIntExtra("type", 0).toString())
        )
        // Finishing takes the mark-up screen off the back stack, so going back from feedback skips
        // it.
        finish()
    }
}
