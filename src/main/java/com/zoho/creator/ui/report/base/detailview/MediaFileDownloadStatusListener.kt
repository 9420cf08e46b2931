/*
 * Handles the end of a media file download for one summary row. On success it posts label,
 * duration and options updates for the row's view holder to summary.mainHandler, and may auto-open
 * audio or video. On error it deletes the local file and restores the details layout. Either way
 * the download id is removed from ZCViewUtil.downloaderRunningThreads.
 */
package com.zoho.creator.ui.report.base.detailview

import android.view.View

import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.base.FileDownloader
import com.zoho.creator.ui.report.base.SummaryImageHolder.MediaFieldViewHolder
import com.zoho.creator.ui.report.base.ZCViewUtil

import java.io.File

class MediaFileDownloadStatusListener(private val downloadFileId:String, private val viewHolder: MediaFieldViewHolder, private val summary: ReportColumnLayoutBuilderForSummary, private val playOrOpenText:String, private val type: ZCFieldType, private val localFile:File, private val onPostFileDownloadActionsHelper: ZCViewUtil.OnPostSummaryFileDownloadActionsHelper?, private val record: ZCRecord, private val fileDisplayName:String): FileDownloader.FileDownloadStatusListener {
	
	
	override fun onDownloadComplete() {
		ZCViewUtil.downloaderRunningThreads.remove(downloadFileId)
		// A holder whose current download id no longer matches this download is left unchanged.
		if(downloadFileId == viewHolder.getDownloadFileId())
		{
			summary.mainHandler.post(Runnable() {
				viewHolder.mediaFieldLine1.setText(playOrOpenText)
				viewHolder.mediaFieldLine2.setVisibility(View.VISIBLE)
				viewHolder.showDetailsLayout()
				if(type == ZCFieldType.AUDIO || type == ZCFieldType.VIDEO)
				{
					val duration = summary.getFileDuration(localFile.getPath(), type)
					// A null or empty duration, for example "", hides the second line instead of
					// showing blank text.
					if(duration == null || duration.length == 0)
					{
						viewHolder.mediaFieldLine2.setVisibility(View.GONE)
					}
					else
					{
						viewHolder.mediaFieldLine2.setText(duration)
					}
					viewHolder.moreOptionsView.post(Runnable() { viewHolder.moreOptionsView.setVisibility(View.VISIBLE) })
					// Audio and video open automatically, by simulating a tap on the container,
					// only when the helper approves this record id.
					if(onPostFileDownloadActionsHelper != null && onPostFileDownloadActionsHelper.canExecuteOpenActionForMediaFileOnDownloadCompletion(record.recordId))
					{
						viewHolder.container.callOnClick()
					}
				}
				else
				{
					viewHolder.mediaFieldLine2.setText(fileDisplayName)
				}
			})
		}
	}
	
	
	override fun onError(errorCode:Int, errorMsg:String?) {
		// The file at localFile is removed, so a failed download does not leave a file there.
		if(localFile.exists()) {
			localFile.delete()
		}
		if(downloadFileId == viewHolder.getDownloadFileId()) {
			summary.mainHandler.post(Runnable(){viewHolder.showDetailsLayout()} )
		}
		// On error the id is removed last, after the UI update is posted; on success it is removed
		// first.
		ZCViewUtil.downloaderRunningThreads.remove(downloadFileId)
	}
}
