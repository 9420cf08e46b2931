package com.zoho.creator.zml.android.model

/**
 * One coloured band of a ranged gauge; range is its share of the gauge in percent.
 */
class GaugeRange(val range: Float, val color: Int)
