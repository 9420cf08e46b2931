/*
 * Lays out one record row as a RelativeLayout and, once enabled, strokes a rounded border over its
 * drawn content. The border uses the public colour, width and corner-radius fields.
 * setBorderEnabled must be called before a border can appear, because it lazily creates the paint
 * and rectangle that draw reads.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

class RecordListingItemView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

  val recordItemView: View? = null

  private var borderRect: RectF? = null

  private var borderPaint: Paint? = null

  private var isBorderEnabled: Boolean = false

  var borderColor: Int = 0

  var borderWidth: Int = 1

  var borderCornerRadius: Int = 0

  init {
    init()
  }


  private fun init(){
    // A ViewGroup skips its own draw pass by default; clearing that flag lets the border drawing
    // run.
    setWillNotDraw(false)
  }

  /**
   * Full width and wrapping height, placed to the right of the sibling with id leftpanel_layout.
   */
  fun getRecordItemViewParams(): LayoutParams{
    val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    params.addRule(RelativeLayout.RIGHT_OF, R.id.leftpanel_layout)
    return params
  }

  override fun draw(canvas: Canvas) {
    // Drawing after super puts the border on top of the background and children.
    super.draw(canvas)

    if(isBorderEnabled) {
      borderPaint!!.color = borderColor
      borderPaint!!.style = Paint.Style.STROKE
      borderPaint!!.strokeWidth = borderWidth.toFloat()
      // The stroke is centred on the rectangle's edge, so insetting by half keeps it inside the
      // view. Width 4 gives an inset of 2, and width 3 gives 1 because of integer division.
      val halfBorderWidth = borderWidth / 2
      borderRect!!.left = halfBorderWidth.toFloat()
      borderRect!!.top = halfBorderWidth.toFloat()
      borderRect!!.right = (width - halfBorderWidth).toFloat()
      borderRect!!.bottom = (height - halfBorderWidth).toFloat()

      canvas.drawRoundRect(borderRect!!, borderCornerRadius.toFloat(), borderCornerRadius.toFloat(), borderPaint!!)
    }
  }

  fun setBorderEnabled(requiredState: Boolean){
    isBorderEnabled = requiredState

    // Paint and rectangle are created on the first call whatever the requested state, so a true
    // flag always finds them ready.
    if(borderPaint == null){
      borderRect = RectF()
      borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    }
  }

  override fun setTag(tag: Any) {
    super.setTag(tag)
  }
}
