/*
 * Records audio for a form field, segment by segment, into a target file, using intent extras plus
 * a field object and field layout fetched from ZCBaseUtil's user-object store by field id. Each
 * record or resume starts StartRecordTask, which records into a cache temp file. Each pause or
 * stop runs PauseRecordTask, which stops the recorder and appends that segment to the target file.
 * A SeekBarForRecording runnable on the shared handler ticks every 100 ms, counts down the
 * remaining time, and ends recording at the duration limit. Stopping shows the playback views on
 * the form's field layout, calls the fragment's upload and user-input callbacks, and finishes with
 * the field id.
 */
package com.zoho.creator.ui.form

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaRecorder
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.form.base.FormUtilBase
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class AudioRecordActivity : ZCBaseActivity() {

   /**
    * Created anew by each StartRecordTask and stopped and released by PauseRecordTask, so one
    * instance serves exactly one segment.
    */
   private var mMediaRecorder: MediaRecorder? = null
   private var durationTimerTextView: ZCCustomTextView? = null
   private var seekBarForRecording: SeekBarForRecording? = null
   /**
    * The no-argument Handler binds to the looper of the thread that builds the activity, so the
    * timer runnable runs on the main thread with the views.
    */
   val handler = Handler()
   /**
    * Whole seconds counted by the timer; both are reset on every record press, on stop and when
    * the limit is reached.
    */
   var increasecount = 0
   var decreasecount = 0
   /**
    * True while the recorder is running and false while paused; the timer keeps rescheduling only
    * while this is true.
    */
   var pause = false
   var zcField: ZCField? = null
   /**
    * True until the first record or pause click, and set true again by stopRecording or the
    * duration limit; PauseRecordTask only uploads when this is true.
    */
   var stop = true
   /**
    * Recording limit in milliseconds from RECORD_DURATION, or 0 when the extra is absent.
    */
   var duration = 0
   /**
    * Counts 100 ms ticks within the current second, 0 to 9.
    */
   var tmp = 0
   /**
    * Elapsed recording time in milliseconds, raised by 100 per tick and compared with duration.
    */
   var pro = 0
   /**
    * Once set, record and pause clicks return early, so no new segment starts after stopping or
    * leaving.
    */
   private var isStopRecordingCalled = false
   var fileName: String? = null
   var decreasingTimerFormLayout: ZCCustomTextView? = null
      private set
   var fieldValueBeforeSelect: RelativeLayout? = null
      private set
   var playBackLayout: LinearLayout? = null
      private set
   var playBackLayoutContainer: LinearLayout? = null
      private set
   private var recordBtnLayout: LinearLayout? = null
   /**
    * Path that every recorded segment is appended to; it is also stored as the field's recordValue
    * filePath.
    */
   private var targetFile: String? = null
   private var pauseOrRecordTextview: ZCCustomTextView? = null
   private var zcFieldLayout: ZCFieldlLayoutAndroid? = null
   private var zcApp: ZCApplication? = null

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // When the helper reports the app was killed and restarted from splash, setup is skipped
      // entirely.
      if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
         return
      }
      zcApp = ZOHOCreator.currentApplication
      ZCBaseUtil.setTheme(zcApp!!.getThemeColor(), this)
      setContentView(R.layout.activity_audio_record)
      var field_id: String? = ""
      val toolbar =
         findViewById<Toolbar>(R.id.toolBarAudioRecord)
      toolbar.title = ""
      setSupportActionBar(toolbar)
      ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 1, "")
      setListenerForToolbarButtons(toolbar)
      val textView = toolbar.findViewById<ZCCustomTextView>(R.id.actionBarTitle)
      textView.setTextStyle(ZCCustomTextStyle.SEMI_BOLD)
      textView.text = resources.getString(R.string.ui_label_audio)
      if (intent.hasExtra("AUDIO_TITLE")) {
         intent.extras!!.getString("AUDIO_TITLE")
      }
      if (intent.hasExtra("RECORD_DURATION")) {
         duration = intent.getIntExtra("RECORD_DURATION", 0)
      }
      if (intent.hasExtra("AUDIO_TARGET_FILE")) {
         targetFile = intent.extras!!.getString("AUDIO_TARGET_FILE")
      }
      if (intent.hasExtra("AUDIO_FILE_NAME")) {
         fileName = intent.extras!!.getString("AUDIO_FILE_NAME")
      }
      if (intent.hasExtra("AUDIO_FIELD_ID")) {
         field_id = intent.extras!!.getString("AUDIO_FIELD_ID")
      }
      // Both objects are keyed by prefix plus field id; the non-null casts throw if nothing, or
      // another type, is stored under that key.
      zcField = ZCBaseUtil.getUserObject("AUDIO_FIELD_OBJECT$field_id") as ZCField
      zcFieldLayout = ZCBaseUtil.getUserObject("AUDIO_FIELD_LAYOUT$field_id") as ZCFieldlLayoutAndroid
      // The tooltip is shown only for Tooltip_Type 1, with padding of 10 dp on the left and 5 dp
      // elsewhere, converted to pixels by density.
      if (intent.getIntExtra("Tooltip_Type", 0) == 1) {
         val toolTipTxtView = findViewById<ZCCustomTextView>(R.id.ToolTipTextView)
         toolTipTxtView.visibility = View.VISIBLE
         val dens = resources.displayMetrics.density
         val padding = (5 * dens).toInt()
         toolTipTxtView.setPadding((10 * dens).toInt(), padding, padding, padding)
         toolTipTxtView.setBackgroundColor(Color.parseColor("#707070"))
         toolTipTxtView.text = intent.getStringExtra("Tooltip_Message")
         toolTipTxtView.setTextColor(Color.parseColor("#FFFFFF"))
      }
      toolbar.setNavigationOnClickListener { onBackPressed() }
      // These views belong to the form's field layout, not this screen, so stopping can switch the
      // field from its empty state to its playback state.
      fieldValueBeforeSelect = zcFieldLayout!!.findViewById(R.id.fieldValueBeforeSelect)
      playBackLayout = zcFieldLayout!!.findViewById(R.id.playBackLayout)
      playBackLayoutContainer = zcFieldLayout!!.findViewById(R.id.playBackLayoutContainer)
      decreasingTimerFormLayout = zcFieldLayout!!.findViewById(R.id.durationTextview)
      durationTimerTextView = findViewById(R.id.durationTimerTextView)
      // Shows the full limit as m:ss. For example, 90500 ms gives minutes 1 and seconds 90 − 60 =
      // 30, plus whatever the rounding helper returns for the leftover 500 ms.
      durationTimerTextView!!.text = java.lang.String.format(
         "%01d:%02d",
         TimeUnit.MILLISECONDS.toMinutes(duration.toLong()),
         TimeUnit.MILLISECONDS.toSeconds(duration.toLong()) - TimeUnit.MINUTES.toSeconds(
            TimeUnit.MILLISECONDS.toMinutes(duration.toLong())
         ) + ZCBaseUtil.roundOffValueToSecondsFromMilliseconds(
            TimeUnit.MILLISECONDS.toMillis(duration.toLong()).toInt() % 1000
         )
      )

      val pauseBtnLayout = findViewById<LinearLayout>(R.id.pauseBtnLayout)
      val stopButtonLayout = findViewById<LinearLayout>(R.id.stopButtonLayout)
      recordBtnLayout = findViewById(R.id.recordBtnLayout)
      val recordingState = findViewById<LinearLayout>(R.id.recordingStateLayout)
      pauseOrRecordTextview = findViewById(R.id.pauseOrRecordTextview)
      seekBarForRecording =
         SeekBarForRecording(durationTimerTextView)
      recordBtnLayout!!.setOnClickListener {
         // The form is flagged to warn before exit as soon as record is tapped, even if the tap is
         // then ignored.
         zcFieldLayout!!.fragment.setExitFormWithAlert(true)
         if (isStopRecordingCalled) {
            return@setOnClickListener
         }
         // The request code depends on SDK level, but onRequestPermissionsResult re-clicks only
         // when it receives code 1.
         val requestCode = if (FormUtilBase.isSDK29andAbove()) {
            107
         } else {
            101
         }
         val isAppHasPermission = AppPermissionsUtil.checkAppPermission(this, null, requestCode, 1, true)
         if (isAppHasPermission) {
            if (zcField != null && targetFile != null) {
               recordBtnLayout!!.visibility = View.GONE
               recordingState.visibility = View.VISIBLE
               // recordValue must be non-null. It is pointed at the target file and marked
               // selected before any audio is written.
               zcField!!.recordValue!!.filePath = targetFile!!
               zcField!!.recordValue!!.isFileSelected = true
               zcField!!.recordValue!!.fileName = fileName
               pause = true
               pro = 0
               decreasecount = 0
               increasecount = 0
               // execute() runs on AsyncTask's serial executor, so a later PauseRecordTask only
               // stops this recorder after its start has run.
               StartRecordTask().execute()
            }
            stop = false
            // Removing any pending tick before posting keeps a single chain of ticks, so time is
            // not counted twice.
            seekBarForRecording?.removeCallBacksAndStart()
         }
      }
      // Toggles between two actions. When not recording, it starts a new segment in the temp file.
      // When recording, it stops and appends the segment to the target.
      pauseBtnLayout.setOnClickListener {
         if (!pause) {
            if (isStopRecordingCalled) {
               return@setOnClickListener
            }
            pauseBtnLayout.background =
               resources.getDrawable(R.drawable.audio_pause_btn_bg)
            pauseOrRecordTextview!!.text = resources.getString(R.string.ui_label_pause)
            pause = true
            StartRecordTask().execute()
         } else {
            pauseBtnLayout.background =
               resources.getDrawable(R.drawable.audio_record_btn_bg)
            pauseOrRecordTextview!!.text = resources.getString(R.string.ui_label_record)
            pause = false
            PauseRecordTask().execute()
         }
         stop = false
         seekBarForRecording?.removeCallBacksAndStart()
      }
      stopButtonLayout.setOnClickListener { stopRecording() }
   }

   override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray
   ) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
      // Counts as allowed only if every result is granted; an empty result array also counts as
      // allowed.
      var permissionsAllow = true
      for (i in grantResults) {
         if (i != PackageManager.PERMISSION_GRANTED) {
            permissionsAllow = false
            break
         }
      }
      if (requestCode == 1 && permissionsAllow) {
         // Repeats the record click so recording starts without a second tap once permission
         // arrives.
         recordBtnLayout!!.performClick()
      }
   }

   override fun onBackPressed() {
      // While a recording session is open, leaving needs confirmation. The positive button goes
      // through stopRecording, which saves and finishes.
      if (!stop) {
         val doYouWantToStop = resources.getString(R.string.form_audiofield_message_doyouwanttostoprecording)
         val alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
            this,
            "",
            doYouWantToStop,
            resources.getString(R.string.ui_label_ok)
         )
         val btnPositive = ZCBaseUtil.getAlertDialogButton(alertDialog, DialogInterface.BUTTON_POSITIVE)
         btnPositive.setOnClickListener {
            stopRecording()
            alertDialog.dismiss()
         }
      } else {
         // Blocks any record or pause click still queued before the screen closes.
         isStopRecordingCalled = true
         super.onBackPressed()
      }
   }

   /**
    * The same cache path is reused for every segment. Its content is appended to the target after
    * each pause or stop.
    */
   fun getTemporaryFileName(): String {
      return cacheDir.absolutePath + File.separator + "tmprecord"
   }

   /**
    * MediaRecorder needs the source, then the format, output file and encoder, all before prepare
    * and start. Only an IOException is caught here; it is returned and printed on the main thread.
    */
   inner class StartRecordTask : AsyncTask<Any, Void, java.lang.Exception>() {
      @SuppressLint("NewApi")
      override fun doInBackground(vararg params: Any): java.lang.Exception? {
         mMediaRecorder = MediaRecorder()
         var exception: java.lang.Exception? = null
         mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
         mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
         mMediaRecorder!!.setOutputFile(getTemporaryFileName())
         mMediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
         try {
            mMediaRecorder!!.prepare()
            mMediaRecorder!!.start()
         } catch (e: IOException) {
            exception = e
         }
         return exception
      }

      override fun onPostExecute(exception: java.lang.Exception?) {
         super.onPostExecute(exception)
         exception?.printStackTrace()
      }
   }

   /**
    * The segment is appended only when stop and release succeed. The upload calls run only when
    * stop is true, so an ordinary pause just appends the segment.
    */
   inner class PauseRecordTask : AsyncTask<Any, Void, java.lang.Exception>() {
      override fun doInBackground(vararg params: Any): java.lang.Exception? {
         var exception: java.lang.Exception? = null
         try {
            mMediaRecorder!!.stop()
            mMediaRecorder!!.release()
         } catch (e: java.lang.Exception) {
            exception = e
            e.printStackTrace()
         }
         if (null == exception) {
            appendToFile(targetFile!!, getTemporaryFileName())
         }
         return exception
      }

      override fun onPostExecute(exception: java.lang.Exception?) {
         super.onPostExecute(exception)
         exception?.printStackTrace()
         if (null == exception && stop) {
            zcFieldLayout!!.fragment.checkAndDoUploadFile(zcField!!, zcField!!.recordValue!!)
            zcFieldLayout!!.fragment.checkAndCallOnUserInput(zcField!!)
         }
      }
   }

   /**
    * The target file comes first and the segment to add comes second.
    */
   private fun appendToFile(fileName: String, newFile: String) {
      ZCFormUtil.appendAudioFiles(fileName, newFile)
   }

   /**
    * Removing the runnable keeps it from touching views or reposting after the screen is gone.
    */
   override fun onDestroy() {
      super.onDestroy()
      if (seekBarForRecording != null) {
         seekBarForRecording!!.removeCallBacks()
      }
   }

   /**
    * stop is set before any task runs, so PauseRecordTask's onPostExecute sees it and the timer
    * stops reposting.
    */
   private fun stopRecording() {
      isStopRecordingCalled = true
      stop = true
      // The label reads pause only after the pause button has resumed recording. In that case the
      // open segment is saved, and the upload follows in PauseRecordTask. Otherwise an empty task
      // queues the same calls to run on the main thread.
      if (pauseOrRecordTextview!!.text == getString(R.string.ui_label_pause)) {
         pause = false
         PauseRecordTask().execute()
      } else {
         object : AsyncTask<Any, Void, Void?>() {
            override fun doInBackground(vararg params: Any): Void? = null
            override fun onPostExecute(result: Void?) {
               zcFieldLayout!!.fragment.checkAndDoUploadFile(zcField!!, zcField!!.recordValue!!)
               zcFieldLayout!!.fragment.checkAndCallOnUserInput(zcField!!)
            }
         }.execute()
      }
      // Writes the elapsed seconds into the field's timer before the counters are reset below. For
      // example, decreasecount 75 gives 75000 ms, shown as "1:15".
      decreasingTimerFormLayout!!.text = java.lang.String.format(
         "%01d:%02d",
         TimeUnit.MILLISECONDS.toMinutes((decreasecount * 1000).toLong()),
         TimeUnit.MILLISECONDS.toSeconds((decreasecount * 1000).toLong()) - TimeUnit.MINUTES.toSeconds(
            TimeUnit.MILLISECONDS.toMinutes((decreasecount * 1000).toLong())
         )
      )
      pro = 0
      decreasecount = 0
      increasecount = 0
      fieldValueBeforeSelect!!.visibility = View.GONE
      playBackLayout!!.visibility = View.VISIBLE
      playBackLayoutContainer!!.visibility = View.VISIBLE
      var field_id: String? = ""
      val intent = Intent()
      if (getIntent().hasExtra("AUDIO_FIELD_ID")) {
         field_id = getIntent().extras!!.getString("AUDIO_FIELD_ID")
      }
      intent.putExtra("AUDIO_FIELD_ID", field_id)
      // -1 is Activity.RESULT_OK; the caller gets the field id back in the extras.
      setResult(-1, intent)
      finish()


   }

   /**
    * Drives the countdown using the activity's shared counters, flags and handler.
    */
   inner class SeekBarForRecording(private val durationTimerTextView: TextView?) {

      private val durationTimerThread: Runnable = object : Runnable {
         override fun run() {

            // Example with duration 30000: after 300 ticks pro reaches 30000 and recording ends.
            // On the tick that makes decreasecount 12, the timer shows 30000 − 12000 ms as "0:18".
            pro = pro + 100
            tmp++
            // the runnable ticks every 100 ms; the remaining time is refreshed every tenth tick
            if (tmp == 10) {
               tmp = 0
               increasecount++
               decreasecount++
               durationTimerTextView!!.text =
                  java.lang.String.format(
                     "%01d:%02d",
                     TimeUnit.MILLISECONDS.toMinutes(duration - decreasecount * 1000.toLong()),
                     TimeUnit.MILLISECONDS.toSeconds(duration - decreasecount * 1000.toLong()) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(duration - decreasecount * 1000.toLong())
                     )
                  )
            }
            // Pausing lets the chain lapse because pause is false, and the next pause click
            // restarts it. Pro stays frozen meanwhile.
            if (!stop and pause) {
               handler.postDelayed(this, 100.toLong())
            }
            // At the limit this does the same work as stopRecording, without the label check. With
            // stop set, PauseRecordTask saves the last segment and runs the upload callbacks. A
            // tick already posted above finds stop true and pro reset, so it neither reposts nor
            // repeats this block.
            if (pro >= duration) {
               stop = true
               PauseRecordTask().execute()
               increasecount = 0
               tmp = 0
               pro = 0
               fieldValueBeforeSelect!!.visibility = View.GONE
               playBackLayout!!.visibility = View.VISIBLE
               playBackLayoutContainer!!.visibility = View.VISIBLE
               decreasingTimerFormLayout!!.text = java.lang.String.format(
                  "%01d:%02d",
                  TimeUnit.MILLISECONDS.toMinutes((decreasecount * 1000).toLong()),
                  TimeUnit.MILLISECONDS.toSeconds((decreasecount * 1000).toLong()) - TimeUnit.MINUTES.toSeconds(
                     TimeUnit.MILLISECONDS.toMinutes((decreasecount * 1000).toLong())
                  )
               )
               decreasecount = 0
               val intent = Intent()
               var field_id: String? = ""
               if (getIntent().hasExtra("AUDIO_FIELD_ID")) {
                  field_id = getIntent().extras!!.getString("AUDIO_FIELD_ID")
               }
               intent.putExtra("AUDIO_FIELD_ID", field_id)
               setResult(-1, intent)
               finish()
            }
            // Once stopped, each tick re-marks the field's file as selected under fileName and
            // clears the second counters.
            if (stop) {
               zcField!!.recordValue!!.isFileSelected = true
               zcField!!.recordValue!!.fileName = fileName
               increasecount = 0
               decreasecount = 0
            }
         }
      }

      fun removeCallBacksAndStart() {
         handler.removeCallbacks(durationTimerThread)
         handler.post(durationTimerThread)
      }

      fun removeCallBacks() {
         handler.removeCallbacks(durationTimerThread)
      }


   }



   /**
    * The toolbar's cancel area routes through onBackPressed, so it asks the same confirmation as
    * the navigation icon.
    */
   private fun setListenerForToolbarButtons(toolBarInflatedView: Toolbar?) {
      if (toolBarInflatedView != null) {
         val backCancelActionLayout =
            toolBarInflatedView.findViewById<RelativeLayout>(R.id.backCancelActionLayout)
         backCancelActionLayout.setOnClickListener { onBackPressed() }

      }
   }

   /**
    * Switching between offline and online mode has no effect on this screen.
    */
   override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
   }

}
