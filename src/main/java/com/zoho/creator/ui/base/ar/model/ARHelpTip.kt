/*
 * Each constant carries the string resource HelpTipsAdapter shows for it, so a new gesture needs
 * only a new constant with its string.
 */
package com.zoho.creator.ui.base.ar.model

import com.zoho.creator.ui.base.R

/**
 * The gestures the viewer's help list explains, each with its text.
 */
enum class ARHelpTip(val messageResId: Int) {
    ANNOTATE_MODEL(R.string.ar_helptip_annotatemodel),
    ROTATE_MODEL(R.string.ar_helptip_rotatemodel),
    ZOOM_MODEL(R.string.ar_helptip_zoommodel),
    MOVE_ANNOTATION(R.string.ar_helptip_moveannotation),
    MOVE_MODEL(R.string.ar_helptip_movemodel)
}
