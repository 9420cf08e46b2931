/*
 * Shows a thumbnail of a recorded video and lets the user accept it, discard it or play it.
 * onViewCreated reads the "uri" argument and passes it to initializeUI, which wires up three
 * buttons. OK returns the uri to the hosting VideoRecordActivity as result data and finishes that
 * activity. Cancel deletes the file and swaps a new VideoRecordFragment into the activity's
 * fragment container. Play opens the file in an external viewer through a FileProvider content
 * uri.
 */
package com.zoho.creator.ui.camera.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider

import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.camera.VideoRecordActivity
import com.zoho.creator.ui.camera.databinding.FragmentVideoPreviewBinding
import com.zoho.creator.ui.form.base.FormUtilBase

import java.io.File

class VideoPreviewerFragment : ZCFragment(){

    private var _viewBinder: FragmentVideoPreviewBinding? = null
    /**
     * Throws if read before onCreateView sets the backing field, so getFragmentView also depends
     * on onCreateView having run.
     */
    private val viewBinder get() = _viewBinder!!


    override fun getFragmentView(): View {
        return viewBinder.root
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _viewBinder = FragmentVideoPreviewBinding.inflate(inflater,container,false)
        return viewBinder.root
    }

    override fun reloadComponent() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val argument = arguments
        // With no arguments no button is wired, and if arguments exist but lack "uri", the !!
        // throws.
        if(argument != null) {
            val uri = argument.getParcelable<Uri>("uri")
            initializeUI(uri!!)
        }
    }

    private fun initializeUI(uri: Uri) {
        // The cast throws if this fragment is hosted by any activity other than
        // VideoRecordActivity.
        val parentActivity = (requireActivity() as VideoRecordActivity)
        viewBinder.okButton.setOnClickListener {
            val bundle = Intent()
            bundle.data = uri
            parentActivity.setResult(Activity.RESULT_OK,bundle)
            parentActivity.finish()
        }

        viewBinder.cancelButton.setOnClickListener {
            try {
                // Deletion failures are swallowed so that cancel still returns to the recorder.
                FormUtilBase.deleteFileFromPath(uri.path)
            } catch (e: Exception) {
            }
            val transaction = getActivity()!!.supportFragmentManager.beginTransaction()
            transaction.replace(parentActivity.viewBinder.fragmentPlace.id, VideoRecordFragment())
            // No back stack entry is kept, so pressing back does not return to this preview.
            transaction.disallowAddToBackStack()
            transaction.commit()

        }
        val videoFile = File(uri.path!!)
        // getUriForFile throws IllegalArgumentException if no FileProvider with this authority
        // covers the file's directory.
        val contentUri: Uri = FileProvider.getUriForFile(getActivity()!!, getActivity()!!.getPackageName() + ".provider", videoFile)
        val bitmap = FormUtilBase.createVideoThumbnail(uri.path!!)
        viewBinder.thumbnailImage.setImageBitmap(bitmap)
        viewBinder.playButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = contentUri.path
            val path = FormUtilBase.isInternalStorage(uri!!)
            val apiVersion = Build.VERSION.SDK_INT
            // Only the external-storage case below API N omits the read grant; the other cases
            // grant read access so the viewer app can open the content uri.
            if (path) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(contentUri, "video/*")
            } else {
                if (apiVersion >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(contentUri, "video/*")
                } else {
                    intent.setDataAndType(contentUri, "video/*")
                }
            }
            startActivity(intent)
        }
    }
}
