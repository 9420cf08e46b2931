/*
 * Switch whose colors come from ZCBaseUtil.setColorToSwitch. The constructor passes the color that
 * getAppThemeColorFromContext returns for its context.
 */
package com.zoho.creator.ui.base.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt

class ZCSwitchCompat: SwitchCompat {
    constructor(context: Context, attributeSet: AttributeSet?): super(context, attributeSet) {
        ZCBaseUtil.setColorToSwitch(context, this, ZCBaseUtilKt.getAppThemeColorFromContext(context))
    }
}
