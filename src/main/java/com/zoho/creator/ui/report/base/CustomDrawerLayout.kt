package com.zoho.creator.ui.report.base

import android.content.Context
import android.util.AttributeSet
import androidx.drawerlayout.widget.DrawerLayout

/**
 * The root of the table report screen; its end drawer holds the report's aggregate summary, which
 * the footer menu opens.
 */
class CustomDrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : DrawerLayout(context, attrs)
