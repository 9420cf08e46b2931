/*
 * Callback pair for video compression: start, then completion with the compressed File, each given
 * the ZCRecordValue involved.
 */
package com.zoho.creator.ui.base.interfaces;

import com.zoho.creator.framework.model.components.report.ZCRecordValue;

import java.io.File;

public interface VideoCompressionListener {
    void onCompressionStart(ZCRecordValue zCRecordValue);
    void onCompressionComplete(File compressedFile, ZCRecordValue zCRecordValue);
}
