/*
 * Keeps a seek bar and two time labels in step with playback by counting on a main-thread timer
 * instead of asking the player for its position. State changes from the controller start or stop a
 * Runnable that adds one step every 100 ms, and setTotalRunningTime sets how many steps the bar
 * has. When the user drags the bar, the step is turned back into milliseconds and passed to the
 * controller so the player seeks. Reaching the last step or the completed state resets the
 * counters and puts the controller back to idle.
 */
package com.zoho.creator.customviews.filepreview.media

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.SeekBar

import com.zoho.creator.customviews.filepreview.media.impl.DefaultZCMediaControllerImpl

import java.util.concurrent.TimeUnit

class CustomSeekBarListener(private val zcMediaController: DefaultZCMediaControllerImpl) : OnMediaStateChangeListener, SeekBar.OnSeekBarChangeListener
{
    private val handler = Handler(Looper.getMainLooper())
    private val runnable:Runnable
    private var totalRunningTime: Long = 0L
    // Zero until setTotalRunningTime is called, so a timer started before then stops and resets
    // after its first tick.
    private var maxSeekBarProgress:Int = (totalRunningTime/100).toInt()
    private var progress:Int =0
    private var currentRunningTime:Long = 0L
    // Milliseconds since the labels were last refreshed; it goes back to zero once it reaches
    // 1000.
    private var tempRunningTime = 0
    private var currentState = ZCMediaController.STATE_IDLE

    companion object
    {
        private fun getTimeFormattedString(timeInMileSecond: Long): String {
            val timeInHours = TimeUnit.MILLISECONDS.toHours(timeInMileSecond)
            val timeInMinutes = (TimeUnit.MILLISECONDS.toMinutes(timeInMileSecond) - TimeUnit.HOURS.toMinutes(timeInHours))
            val timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(timeInMileSecond) - TimeUnit.HOURS.toSeconds(timeInHours) - TimeUnit.MINUTES.toSeconds(timeInMinutes)
            // For example 3,725,000 ms splits into 1 hour, 2 minutes and 5 seconds, printed as
            // 1:02:05, while 65,000 ms has no hours and prints as 1:05.
            return if (timeInHours > 0) String.format("%01d:%02d:%02d", timeInHours, timeInMinutes, timeInSeconds) else String.format("%01d:%02d", timeInMinutes, timeInSeconds)
        }
    }
    init
    {
        zcMediaController.registerStateChangeListener(this)
        zcMediaController.uiControllerView.seekBar.setOnSeekBarChangeListener(this)
        // Advances the seek bar every 100 ms while playing; the time labels are refreshed once per second
        runnable = Runnable{
            progress += 1
            currentRunningTime += 100L
            tempRunningTime += 100
            if (tempRunningTime/1000 >= 1)
            {
                tempRunningTime = 0
                changeTimeInUI()
            }
            // The next tick is scheduled only while still playing and short of the end, so a pause
            // simply lets the chain of posts lapse.
            if (currentState == ZCMediaController.STATE_PLAYING && progress < maxSeekBarProgress)
            {
                callRunnableDelayed()
            }
            if (progress >= maxSeekBarProgress || currentState == ZCMediaController.STATE_COMPLETED)
            {
                resetState()
                changeTimeInUI()
            }
            updateProgress()
        }
    }

    // A play state that arrives while not already playing posts the timer once, and a repeated
    // play state does not post it again. Whichever branch runs, currentState ends up equal to the
    // incoming state.
    override fun onStateChange(currentState:Int) {
         when(currentState)
         {
             ZCMediaController.STATE_PLAYING ->
             {
                 if(this.currentState != ZCMediaController.STATE_PLAYING)
                 {
                     this.currentState = currentState
                     handler.post(runnable)
                 }
             }
             ZCMediaController.STATE_COMPLETED ->
             {
                 if (this.currentState != ZCMediaController.STATE_PLAYING)
                 {
                     this.currentState = currentState
                     // A completion that arrives while not playing resets at once. One that
                     // arrives mid-play is left to the next tick, which sees the completed state
                     // and resets then.
                     resetState()
                     changeTimeInUI()
                     updateProgress()
                 }
             }
         }
         if (this.currentState != ZCMediaController.STATE_PLAYING && currentState == ZCMediaController.STATE_PLAYING)
         {
             this.currentState = currentState
             handler.post(runnable)
         }
         else
         {
             this.currentState = currentState
         }
         this.currentState = currentState
    }

    private fun callRunnableDelayed() {
        handler.postDelayed(runnable, 100L)
    }

    private fun resetState()
    {
        progress = 0
        currentRunningTime = 0
        tempRunningTime = 0
        currentState = ZCMediaController.STATE_IDLE
        zcMediaController.setMediaPlayerState(currentState)
    }

    private fun changeTimeInUI()
    {
        zcMediaController.uiControllerView.increasingTextView.text = getTimeFormattedString(currentRunningTime)
        zcMediaController.uiControllerView.decreasingTextView.text = getTimeFormattedString(totalRunningTime-currentRunningTime)
    }

    fun setTotalRunningTime(totalTime:Long)
    {
        totalRunningTime = totalTime
        // Each step is 100 ms, so a total of 65,000 ms gives a bar of 650 steps.
        maxSeekBarProgress = (totalRunningTime/100).toInt()
        zcMediaController.uiControllerView.seekBar.max = this.maxSeekBarProgress
        changeTimeInUI()
    }

    private fun updateProgress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // The two-argument setProgress animates the change and exists only from API 24.
            zcMediaController.uiControllerView.seekBar.setProgress(progress,true)
        }
        else
        {
            zcMediaController.uiControllerView.seekBar.progress = progress
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        this.progress = progress
        // Also fires for programmatic updates, which keeps the counters matched to the bar; for
        // example, progress 250 becomes 25,000 ms.
        currentRunningTime = progress * 100L
        if (fromUser)
        {
            // Only user drags seek the player, so the timer's own updates never turn into seeks.
            zcMediaController.setCurrentRunningTime(currentRunningTime)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
