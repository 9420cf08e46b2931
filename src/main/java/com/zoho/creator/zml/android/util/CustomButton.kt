package com.zoho.creator.zml.android.util

import android.content.Context
import androidx.appcompat.widget.AppCompatButton

/**
 * The CustomButton class
 * @param context Context The context
 */
class CustomButton(context: Context) : AppCompatButton(context), IView
