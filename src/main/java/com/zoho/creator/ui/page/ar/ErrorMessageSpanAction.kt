/*
 * A click handler for a link inside a tooltip. On a tap it closes the tooltip first, then opens a
 * fixed help page, using the viewer builder's activity.
 */
package com.zoho.creator.ui.page.ar

import android.view.View
import com.zoho.creator.ui.base.CustomClickableSpan
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.zml.android.util.Tooltip

/**
 * The "learn more" link of a page AR viewer's unsupported-device tooltip: closes the tooltip and
 * opens the AR requirements page in a Chrome custom tab, as ARUtil's snackbar action does.
 */
internal class ErrorMessageSpanAction(private val tooltip: Tooltip, private val viewerBuilder: ARViewerBuilder) : CustomClickableSpan.SpanClickListener {

    override fun onSpanClicked(view: View) {
        tooltip.dismiss()
        ZCBaseUtil.loadURLInChromeTab(viewerBuilder.activity, null, "https://help.example/ar-requirements.html#ar_requirements", null, false, -1)
    }
}
