package com.zoho.creator.zml.android.util

/**
 * A width and height pair that measuring code fills in.
 */
class SizeSpec(var width: Int, var height: Int)
