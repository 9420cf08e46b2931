/*
 * Shows a rounded message bubble with an arrow, either as its own panel window placed next to an
 * anchor view (WIDGET) or as an ordinary view that only draws the bubble (ANDROID_VIEW). In WIDGET
 * mode, show() adds the view to a WindowManager. After measuring, a one-shot pre-draw listener and
 * every size change run computeTooltipPathAndFindPosition. That call moves the window relative to
 * the anchor, picks the arrow side, sets the content margins, and rebuilds the outline path and
 * shadow background. The path is shared by a ShapeDrawable background and onDraw, and elevation
 * decides which one paints it. The back key, outside touches and configuration changes dismiss the
 * window.
 */
package com.zoho.creator.zml.android.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.Shape
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.zoho.creator.zml.android.R

/**
 * A FrameLayout holding a single content view, which withMessage creates. The surrounding offsets
 * leave room for the shadow and the arrow.
 */
class Tooltip(context : Context) : FrameLayout(context) {

    /**
     * Radius of the rounded arrow tip, used as the control offset of the quadTo around arrowX.
     */
    private var arrowRadius = 0
    /**
     * Side of the bubble that carries the arrow. TOP is set when the bubble sits below the anchor,
     * and BOTTOM when it sits above it.
     */
    private var tooltipPosition = TOP
    private var bgColor = Color.WHITE
    private var shadowColor = Color.parseColor("#c0999999")

    /**
     * Length of the arrow base along the bubble edge. Half of it is kept clear of the corners
     * through arrowMinimalOffset.
     */
    private var arrowWidth = 0

    /**
     * How far the arrow tip sticks out past the body. The arrow side is inset by this amount in
     * the path and in the content margin.
     */
    private var arrowHeight = 0

    /**
     * The left value is added to the smallest allowed arrow X, and the right value is subtracted
     * from the largest.
     */
    private var arrowLeftMinOffset = 0
    private var arrowRightMinOffset = 0


    //Offset between top of the anchor view
    private var yOffset = 0

    // Offset between center of the anchor view
    private var xOffset = 0

    /**
     * When positive, and the display frame is at least width plus twice this value wide, the
     * window is kept this far from the frame edges, as long as the anchor center still leaves room
     * for the arrow.
     */
    var maxXOffset: Int = 0

    /**
     * A manager set here is used to add and remove the window, and switches positioning from
     * screen coordinates to in-window coordinates.
     */
    fun setWindowManager(windowManager: WindowManager?) {
        this.windowManager = windowManager
    }

    private var windowManager : WindowManager? = null

    /**
     * Created once by computeAndSetWindowFlags. Its gravity, x and y are rewritten on every
     * position computation.
     */
    private var mLayoutParams: WindowManager.LayoutParams? = null
    private val mWindowDisplayFrame = Rect()
    /**
     * Anchor location. After computeTooltipPosition it is relative to the app root view.
     */
    private val mAnchorPosition = IntArray(2)
    private val mAppWindowPosition = IntArray(2)
    /**
     * WIDGET is the default. ANDROID_VIEW only draws the bubble with a centered arrow, and show()
     * rejects it.
     */
    private var mTooltipType = WIDGET

    private var anchorView: View? = null
    /**
     * Space between the view bounds and the bubble body. Each side already includes elevation so
     * the shadow has room.
     */
    private val offsets = Rect(0, 0, 0, 0)
    /**
     * Text padding, applied to the TextView built by withMessage.
     */
    private val padding = Rect(0, 0, 0, 0)
    private var elevation = 0
    private var cornerRadius = 0
    private var mTooltipArrowX = 0
    /**
     * Paint for the path, created lazily by checkAndInitTooltipPaint.
     */
    private var mTooltipPaint: Paint? = null
    private var mContentView: View? = null
    private var mTooltipPath: Path? = null
    private var mContext: Context? = null
    private var textColor = Color.BLACK
    private var textSize = 15f
    private var isBackgroundTouchable = false
    /**
     * Uses the system display density, the same source dp2px uses.
     */
    val deviceScale: Float
        get() = Resources.getSystem().displayMetrics.density

    init {
        init(context)
    }

    /**
     * elevation is assigned before setOffsets, so the default offsets include it. At density 2,
     * elevation is 8px, and setOffsets(8,0,8,0) stores left 16, top 8, right 16, bottom 8.
     */
    private fun init(context: Context?) {
        mContext = context
        padding.set(dp2px(15f), dp2px(14f), dp2px(15f), dp2px(16f))
        // FrameLayout skips onDraw by default. onDraw must run to paint the path when elevation is
        // zero or less.
        setWillNotDraw(false)
        arrowRadius = dp2px(2f)
        arrowHeight = dp2px(ARROW_HEIGHT.toFloat())
        arrowWidth = dp2px(ARROW_WIDTH.toFloat())
        cornerRadius = dp2px(8f)
        elevation = dp2px(4f)
        // Default offset
        setOffsets(dp2px(4f), 0, dp2px(4f), 0)
    }

    /**
     * Returns the window manager set from outside, or the system window manager.
     */
    private fun getWindowManager(): WindowManager {
        // Falls back to the WINDOW_SERVICE of the context given at construction.
        return windowManager
            ?: mContext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    fun setArrowRadius(arrowRadius: Int) {
        this.arrowRadius = arrowRadius
    }

    /**
     * Returns early once the params exist, so isBackgroundTouchable is read only on the first
     * show. FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE to onTouchEvent. Without
     * FLAG_NOT_FOCUSABLE the window can take key focus, which lets the back key reach
     * dispatchKeyEvent.
     */
    private fun computeAndSetWindowFlags() {
        if (mLayoutParams != null) return //already computed
        mLayoutParams = WindowManager.LayoutParams()
        mLayoutParams!!.apply {
            packageName = mContext!!.packageName
            type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            format = PixelFormat.TRANSLUCENT
            flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            windowAnimations = R.style.TooltipAnimation
            flags = if (!isBackgroundTouchable) {
                flags or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            } else {
                flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            }
            // Inside apply, this is the window params object. The Tooltip view is given that same
            // object as its own layoutParams.
            layoutParams = this
        }

        // The minimum height counts the arrow, so an empty bubble still has a 30dp body.
        minimumHeight = dp2px(30f) + arrowHeight
        minimumWidth = dp2px(100f)
    }

    /**
     * Elevation is added to every side. With elevation 4, setOffsets(4,0,4,0) stores (8,4,8,4).
     */
    fun setOffsets(left: Int, top: Int, right: Int, bottom: Int) {
        offsets[left + elevation, top + elevation, right + elevation] =
            bottom + elevation
    }

    private fun changeOffsets(amount: Int) {
        offsets.left += amount
        offsets.top += amount
        offsets.right += amount
        offsets.bottom += amount
    }

    /**
     * Removes the old elevation from the offsets before adding the new one, so the caller's base
     * offsets survive. With left 8 at elevation 4, setting 6 gives 4, then 10.
     */
    fun setTooltipElevation(elevation: Int) {
        changeOffsets(-this.elevation)
        this.elevation = elevation
        changeOffsets(this.elevation)
    }

    fun setCornerRadius(cornerRadius: Int) {
        this.cornerRadius = cornerRadius
    }

    /**
     * Zero or negative elevation clears the background, and onDraw then fills the path itself.
     */
    private fun setShadow() {
        if (elevation <= 0) {
            ViewCompat.setBackground(this, null)
            return
        }
        val backgroundShape = ShapeDrawable()
        backgroundShape.paint.color = bgColor
        // Blur radius equals the elevation, and the shadow drops by a fifth of it. Elevation 10
        // gives a 2px downward shift.
        backgroundShape.paint.setShadowLayer(
            elevation.toFloat(),
            0f,
            (elevation * 0.2).toFloat(),
            shadowColor
        )
        // Draws the view in a software layer with this paint so the shadow layer on the path is
        // rendered.
        setLayerType(LAYER_TYPE_SOFTWARE, backgroundShape.paint)
        // The shape keeps the current path object, so this must run after mTooltipPath is rebuilt,
        // as computeTooltipPath does.
        backgroundShape.shape = TooltipShape(mTooltipPath)
        ViewCompat.setBackground(
            this,
            LayerDrawable(arrayOf<Drawable>(backgroundShape))
        )
    }

    /**
     * Replaces any earlier content view with a new TextView that uses the current textColor and
     * padding. Spannable text gets LinkMovementMethod so spans such as links respond to taps.
     */
    fun withMessage(message: CharSequence?): Tooltip {
        val msgView = TextView(mContext)
        msgView.text = message
        msgView.setTextColor(textColor)
        msgView.textSize = 15f
        msgView.setPadding(padding.left, padding.top, padding.right, padding.bottom)
        if (message is Spannable) {
            msgView.movementMethod = LinkMovementMethod.getInstance()
        }
        mContentView = msgView
        return this
    }


    /**
     * Affects only TextView content, so call it after withMessage.
     */
    fun setMessageTypeface(typeface: Typeface): Tooltip {
        if (mContentView is TextView) (mContentView as TextView).typeface =
            typeface
        return this
    }

    fun setTooltipColor(color: Int) {
        bgColor = color
    }

    fun setShadowColor(color: Int) {
        shadowColor = color
    }

    /**
     * Negative sizes are stored as 0.
     */
    fun setTooltipArrowParams(arrowWidth: Int, arrowHeight: Int) {
        this.arrowWidth = if (arrowWidth < 0) 0 else arrowWidth
        this.arrowHeight = if (arrowHeight < 0) 0 else arrowHeight
    }

    fun setTooltipType(type: Int) {
        // Any other value throws IllegalArgumentException.
        require(type == WIDGET || type == ANDROID_VIEW) { " Tooltip type not valid " }
        mTooltipType = type
    }

    /**
     * A null anchor, missing content or an already-shown tooltip makes this return silently. The
     * window params are built first because addView needs them. Positioning waits for measurement.
     */
    fun show(anchorView: View?) {
        if (mTooltipType != WIDGET) {
            throw UnsupportedOperationException("tooltip.show() should be while using it as widget ")
        }
        if (null == anchorView) return
        if (null == mContentView) return
        if (isShowing) return
        computeAndSetWindowFlags()
        this.anchorView = anchorView
        // Content that already has a parent is not re-added.
        if (mContentView!!.parent == null) {
            removeAllViews()
            addView(mContentView)
        }
        val manager = getWindowManager()
        // The first margins use the previous tooltipPosition, which is TOP before any placement.
        // The pre-draw pass corrects them.
        setMarginForContainer(mContentView)

        manager.addView(this, mLayoutParams)

        val observer = viewTreeObserver ?: return
        observer.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val viewTreeObserver = viewTreeObserver
                    viewTreeObserver?.removeOnPreDrawListener(this)
                    // Returning false cancels this frame, so the bubble is not drawn before it is
                    // positioned. updateViewLayout then schedules another frame.
                    computeTooltipPathAndFindPosition(measuredWidth, measuredHeight)
                    return false
                }
            })
    }

    /**
     * Compute the tooltip position
     * @param view : anchored view
     * @param params : WindowManager layout params
     */
    private fun computeTooltipPosition(view: View?, params: WindowManager.LayoutParams?) {
        // Worked example: width 300 and offsets 16/16 give a start arrow X of 134. An anchor at x
        // 20 and 40 wide has center 40, so params.x is 40-150=-110. With frame left 0, x is moved
        // to 0 and the arrow drops to 24. It is then raised to the minimum of cornerRadius*1.5
        // plus half the arrow width, for example 24+10=34.
        val anchorView = view!!
        val rootView = getAppRootView(anchorView)
        params!!.gravity = Gravity.TOP or Gravity.LEFT
        // Get the visible rect; if it is not usable, fall back to the screen below the status bar
        rootView.getWindowVisibleDisplayFrame(mWindowDisplayFrame)
        // A frame with both left and top negative is treated as unusable. The full display below
        // the status bar is used instead.
        if (mWindowDisplayFrame.left < 0 && mWindowDisplayFrame.top < 0) {
            val res = mContext!!.resources
            val resource_id = res.getIdentifier("status_bar_height", "dimen", "android")
            val statusbarHeight = if (resource_id != 0) {
                res.getDimensionPixelSize(resource_id)
            } else 0
            val dm = res.displayMetrics
            // Rect set operator order: left 0, top status bar height, right display width, bottom
            // display height.
            mWindowDisplayFrame[0, statusbarHeight, dm.widthPixels] = dm.heightPixels
        }

        // Get the anchor position relative to the app root view
        if (windowManager != null) {
            rootView.getLocationInWindow(mAppWindowPosition)
            anchorView.getLocationInWindow(mAnchorPosition)
        } else {
            rootView.getLocationOnScreen(mAppWindowPosition)
            anchorView.getLocationOnScreen(mAnchorPosition)
        }
        mAnchorPosition[0] -= mAppWindowPosition[0]
        mAnchorPosition[1] -= mAppWindowPosition[1]
        val height = measuredHeight
        val width = measuredWidth
        // Smallest arrow X that keeps the arrow base clear of the rounded corner plus the caller's
        // left minimum.
        val arrowMinimalOffset = (cornerRadius * 1.5).toInt() + arrowWidth / 2 + arrowLeftMinOffset
        val xContentOffset = offsets.left + offsets.right
        // Largest arrow X, measured like tooltipArrowX from the inner left edge of the body.
        val maxContentWidth = width - xContentOffset - arrowMinimalOffset - arrowRightMinOffset
        var tooltipArrowX = (width - xContentOffset) / 2
        val center = mAnchorPosition[0] + anchorView.measuredWidth / 2
        // Centers the window on the anchor center, then shifts it by xOffset.
        params.x = center - width / 2 + xOffset
        // Check and update if the params.x < display frame.
        val displayFrameLeft = Math.abs(mWindowDisplayFrame.left - mAppWindowPosition[0])
        if (params.x < displayFrameLeft) {
            // Reduce the arrow X
            tooltipArrowX -= Math.abs(params.x - displayFrameLeft)
            params.x = displayFrameLeft
        } else {
            val displayFrameRight = mWindowDisplayFrame.right - mWindowDisplayFrame.left
            // Right overflow: frame 0..1080, width 300 and params.x 900 overflow by 120. The arrow
            // moves right 120 to stay on the anchor, and x becomes 780.
            if (params.x + width > displayFrameRight + displayFrameLeft) {
                // Increase the arrow X
                tooltipArrowX += params.x + mWindowDisplayFrame.left + width - displayFrameLeft - mWindowDisplayFrame.right
                params.x = displayFrameRight + displayFrameLeft - width
            }
        }
        if (maxXOffset > 0) {
            val displayFrameRight = mWindowDisplayFrame.right - mWindowDisplayFrame.left
            if (displayFrameRight >= maxXOffset * 2 + width) {
                val displayFrameMaxOffsetXRight =
                    displayFrameRight + displayFrameLeft - maxXOffset - width
                // Pulls the window in only if the anchor center is far enough from the margin that
                // the arrow can still reach it.
                if (params.x < maxXOffset + displayFrameLeft && center - arrowMinimalOffset - offsets.left > maxXOffset + displayFrameLeft) {
                    // Reduce the arrow X
                    tooltipArrowX -= maxXOffset - params.x + displayFrameLeft
                    params.x = maxXOffset + displayFrameLeft
                } else if (params.x > displayFrameMaxOffsetXRight && center + arrowMinimalOffset + offsets.right <= displayFrameLeft + displayFrameRight - maxXOffset) {
                    // Increase the arrow X
                    tooltipArrowX += params.x - displayFrameMaxOffsetXRight
                    params.x = displayFrameMaxOffsetXRight
                }
            }
        }

        // Check and update the arrow X if it exceeds the max tooltip width or if it is too left
        // or right
        if (tooltipArrowX < arrowMinimalOffset) {
            tooltipArrowX = arrowMinimalOffset
        } else if (tooltipArrowX > maxContentWidth) {
            tooltipArrowX = maxContentWidth
        }
        mTooltipArrowX = tooltipArrowX

        // Now set the arrow position top or bottom, top is preferred.
        if (mAnchorPosition[1] + anchorView.measuredHeight + height
            >= mWindowDisplayFrame.bottom - mWindowDisplayFrame.top
        ) {
            params.y = mAnchorPosition[1] - height
            tooltipPosition = BOTTOM
            // Store the required offset.
            params.y = params.y + yOffset
        } else {
            params.y = mAnchorPosition[1] + anchorView.measuredHeight
            tooltipPosition = TOP
            // Store the required offset.
            params.y = params.y - yOffset
        }
    }

    fun setyOffset(yOffset: Int) {
        this.yOffset = yOffset
    }

    fun setXOffset(xOffset: Int) {
        this.xOffset = xOffset
    }

    /**
     * Stored for later withMessage calls and applied at once to existing TextView content.
     */
    fun setTextPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding.set(left, top, right, bottom)
        if (mContentView is TextView) {
            (mContentView as TextView?)?.setPadding(left, top, right, bottom)
        }
    }

    /**
     * To set the minimum offset in arrow location from the left and right edges. Set only positive values.
     *
     * @param arrowLeftMinOffset  the offset from the left edge of the tooltip
     * @param arrowRightMinOffset the offset from the right edge of the tooltip
     */
    fun setTooltipArrowMinOffsets(arrowLeftMinOffset: Int, arrowRightMinOffset: Int) {
        this.arrowLeftMinOffset = arrowLeftMinOffset
        this.arrowRightMinOffset = arrowRightMinOffset
    }

    /**
     * removeViewImmediate detaches synchronously, so isShowing is false right after. In
     * ANDROID_VIEW mode nothing is removed.
     */
    fun dismiss() {
        if (!isShowing) return
        if (parent != null && mTooltipType == WIDGET) {
            getWindowManager().removeViewImmediate(this)
        }
    }

    /**
     * True whenever the view has any parent, whether a window root or an ordinary layout.
     */
    val isShowing: Boolean
        get() = parent != null

    /**
     * Compute the tooltip path and apply the shadow background.
     */
    private fun computeTooltipPath(width: Int, height: Int, tooltipArrowX: Int) {
        // Bubble area inside the offsets. getTooltipPath further insets the arrow side.
        val rectF = RectF(
            offsets.left.toFloat(),
            offsets.top.toFloat(),
            (width - offsets.right).toFloat(),
            (height - offsets.bottom).toFloat()
        )
        mTooltipPath = getTooltipPath(
            rectF,
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            tooltipArrowX
        )
        setShadow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Re-runs placement whenever the measured size changes, for example when the text changes.
        computeTooltipPathAndFindPosition(w, h)
    }

    /*
    * This method will find the tooltip path and its anchor position.
    */
    private fun computeTooltipPathAndFindPosition(
        width: Int,
        height: Int
    ) {
        // The position is computed first because it sets tooltipPosition and mTooltipArrowX, which
        // the margins and path depend on. The window layout is updated only while attached.
        if (mTooltipType == WIDGET) {
            computeTooltipPosition(anchorView, mLayoutParams)
            setMarginForContainer(mContentView)
            computeTooltipPath(width, height, mTooltipArrowX)
            if (parent != null) getWindowManager().updateViewLayout(this, mLayoutParams)
        } else if (mTooltipType == ANDROID_VIEW) {
            setMarginForContainer(mContentView)
            // -1 makes getTooltipPath center the arrow.
            computeTooltipPath(width, height, -1)
        }
    }

    /*
    *  Draw the tooltip on the canvas.
    */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With positive elevation, the ShapeDrawable background already fills the path.
        if (elevation <= 0 && mTooltipPath != null) {
            // If already have elevation we don't need to draw the tooltip
            checkAndInitTooltipPaint()
            canvas.drawPath(mTooltipPath!!, mTooltipPaint!!)
        }
    }

    private fun checkAndInitTooltipPaint() {
        if (mTooltipPaint == null) {
            mTooltipPaint = Paint()
            mTooltipPaint!!.isAntiAlias = true
        }
        // Style and color are reset on every draw so later setTooltipColor calls take effect.
        mTooltipPaint!!.style = Paint.Style.FILL
        mTooltipPaint!!.color = bgColor
    }

    /**
     * Content not added to this FrameLayout has no margin params and is left as it is. The arrow
     * side gets arrowHeight extra so the text clears the arrow.
     */
    private fun setMarginForContainer(view: View?) {
        // Content added to this FrameLayout has FrameLayout.LayoutParams, which are margin params.
        val params =
            view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.setMargins(
            offsets.left + if (tooltipPosition == RIGHT) arrowHeight else 0,
            offsets.top + if (tooltipPosition == TOP) arrowHeight else 0, offsets.right + if (tooltipPosition == LEFT) arrowHeight else 0,
            offsets.bottom + if (tooltipPosition == BOTTOM) arrowHeight else 0
        )
    }

    /**
     * Builds the rounded tooltip outline with the arrow on the side given by tooltipPosition.
     *
     * @param rect               : bound rectangle to draw tooltip
     * @param topLeftRadius      : radius for top-left corner
     * @param topRightRadius     : radius for top-right corner
     * @param bottomRightRadius  : radius for bottom-right corner
     * @param bottomLeftRadius   : radius for bottom-left corner
     * @param lastComputedArrowX : position of the arrow point [Only tip of the arrow. NOT INCLUDING PADDING,SHADOW]
     */
    private fun getTooltipPath(
        rect: RectF,
        topLeftRadius: Float,
        topRightRadius: Float,
        bottomRightRadius: Float,
        bottomLeftRadius: Float,
        lastComputedArrowX: Int
    ): Path {
        // Negative radii are treated as 0.
        var mTopLeftRadius = topLeftRadius
        var mTopRightRadius = topRightRadius
        var mBottomLeftRadius = bottomLeftRadius
        var mBottomRightRadius = bottomRightRadius
        val path = Path()
        mTopLeftRadius = if (mTopLeftRadius < 0) 0f else mTopLeftRadius
        mTopRightRadius = if (mTopRightRadius < 0) 0f else mTopRightRadius
        mBottomLeftRadius = if (mBottomLeftRadius < 0) 0f else mBottomLeftRadius
        mBottomRightRadius = if (mBottomRightRadius < 0) 0f else mBottomRightRadius

        // Filling extra space if arrow
        val extraLeft = if (tooltipPosition == RIGHT) arrowHeight else 0
        val extraTop = if (tooltipPosition == TOP) arrowHeight else 0
        val extraRight = if (tooltipPosition == LEFT) arrowHeight else 0
        val extraBottom = if (tooltipPosition == BOTTOM) arrowHeight else 0
        val left: Float = rect.left + extraLeft
        val top: Float = rect.top + extraTop
        val right: Float = rect.right - extraRight
        val bottom: Float = rect.bottom - extraBottom
        // A value of zero or less selects the middle of the body. Otherwise the value is shifted
        // by the body's left edge: arrow X 34 with left 16 puts the tip at 50.
        val arrowX: Float =
            if (lastComputedArrowX <= 0) (right - left) / 2 else lastComputedArrowX + left
        // The outline is traced clockwise from the end of the top-left corner. Each side may
        // insert its arrow before the next corner.
        path.moveTo(left + mTopLeftRadius, top)
        if (tooltipPosition == TOP) {
            //Draw Arrow
            path.lineTo(arrowX - arrowWidth / 2, top)
            // The tip reaches the outer rect edge, beyond the inset body, and is rounded by
            // arrowRadius.
            path.lineTo(arrowX - arrowRadius, rect.top + arrowRadius)
            path.quadTo(arrowX, rect.top, arrowX + arrowRadius, rect.top + arrowRadius)
            path.lineTo(arrowX + arrowWidth / 2, top)
        }
        path.lineTo(right - mTopRightRadius, top)
        path.quadTo(right, top, right, top + mTopRightRadius)
        if (tooltipPosition == LEFT) {
            //Draw Arrow
            path.lineTo(right, bottom / 2f - arrowWidth / 2)
            path.lineTo(rect.right, bottom / 2f)
            path.lineTo(right, bottom / 2f + arrowWidth / 2)
        }
        path.lineTo(right, bottom - mBottomRightRadius)
        path.quadTo(right, bottom, right - mBottomRightRadius, bottom)
        if (tooltipPosition == BOTTOM) {
            //Draw Arrow
            path.lineTo(arrowX + arrowWidth / 2, bottom)
            path.lineTo(arrowX + arrowRadius, rect.bottom - arrowRadius)
            path.quadTo(
                arrowX,
                rect.bottom,
                arrowX - arrowRadius,
                rect.bottom - arrowRadius
            )
            path.lineTo(arrowX - arrowWidth / 2, bottom)
        }
        path.lineTo(left + mBottomLeftRadius, bottom)
        path.quadTo(left, bottom, left, bottom - mBottomLeftRadius)
        if (tooltipPosition == RIGHT) {
            //Draw Arrow
            path.lineTo(left, bottom / 2f + arrowWidth / 2)
            path.lineTo(rect.left, bottom / 2f)
            path.lineTo(left, bottom / 2f - arrowWidth / 2)
        }
        path.lineTo(left, top + mTopLeftRadius)
        path.quadTo(left, top, left + mTopLeftRadius, top)
        path.close()
        return path
    }

    /**
     * An anchor in an application window uses that root. Otherwise, for example in a dialog, the
     * context chain is unwrapped to the Activity and its decor view is used. If no Activity is
     * found, the anchor's own root is used.
     */
    private fun getAppRootView(view: View): View {
        val rootView = view.rootView
        val rootLayoutParams = rootView.layoutParams
        val isApplicationRoot =
            rootLayoutParams is WindowManager.LayoutParams && rootLayoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION
        if (isApplicationRoot) {
            return rootView
        } else {
            var context = view.context
            while (context is ContextWrapper) {
                if (context is Activity) {
                    return context.window.decorView
                } else {
                    context = context.baseContext
                }
            }
            return rootView
        }
    }

    /**
     * Starts tracking on the first back key down and dismisses on the matching up, unless it was
     * canceled. Repeats and other keys go to the superclass.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Dismiss the tooltip on a completed back key press
            val dispatcherState = keyDispatcherState ?: return super.dispatchKeyEvent(event)
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                dispatcherState.startTracking(event, this)
                return true
            } else if (event.action == KeyEvent.ACTION_UP && dispatcherState.isTracking(event) && !event.isCanceled) {
                dismiss()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Dismisses on a down event outside the view bounds or on ACTION_OUTSIDE, which
     * FLAG_WATCH_OUTSIDE_TOUCH produces.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x.toInt()
        val y = event.y.toInt()
        // Dismiss on touches outside the tooltip
        return if (event.action == MotionEvent.ACTION_DOWN && (x < 0 || x >= width || y < 0 || y >= height)) {
            dismiss()
            true
        } else if (event.action == MotionEvent.ACTION_OUTSIDE) {
            dismiss()
            true
        } else {
            super.onTouchEvent(event)
        }
    }

    /**
     * The stored position would be stale after a rotation or similar change, so the tooltip is
     * closed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        dismiss()
    }

    /**
     * Draws the captured path at its own coordinates, ignoring the shape's resized bounds. A null
     * path draws nothing.
     */
    private class TooltipShape(private val tooltipPath: Path?) : Shape() {
        override fun draw(canvas: Canvas, paint: Paint) {
            if (tooltipPath != null) {
                canvas.drawPath(tooltipPath, paint)
            }
        }

    }

    /**
     * Set the text color
     * Default color is Black
     * @param color
     */
    fun setTextColor(color: Int) {
        textColor = color
        if (mContentView is TextView) {
            (mContentView as TextView?)?.setTextColor(textColor)
        }
    }

    /**
     * Sets the size of the text inside the tooltip view. Size should be in sp.
     * Default size is 15sp.
     * Default font is system default.
     * @param textSize
     */
    fun setTextSize(textSize: Float) {
        this.textSize = textSize
        if (mContentView is TextView) {
            (mContentView as TextView?)?.textSize = textSize
        }
    }

    /**
     * If this flag is set, touches outside the tooltip reach the windows behind it.
     * @param backgroundTouchable
     */
    fun setBackgroundTouchable(backgroundTouchable: Boolean) {
        isBackgroundTouchable = backgroundTouchable
    }

    fun setTooltipClickListener(listener: View.OnClickListener?) {
        setOnClickListener(listener)
    }

    /**
     * WIDGET and ANDROID_VIEW are the only values setTooltipType accepts. The position constants
     * are only compared with each other.
     */
    companion object {
        private const val WIDGET = 10
        private const val ANDROID_VIEW = 11
        private const val TOP = 2
        private const val BOTTOM = 1
        private const val LEFT = 3
        private const val RIGHT = 4
        private const val ARROW_WIDTH = 20 // Dp
        private const val ARROW_HEIGHT = 14 // Dp

        /**
         * Create the tool tip
         *
         * @return Tooltip
         */
        fun create(context: Context): Tooltip {
            return Tooltip(context)
        }

        /**
         * Truncates toward zero: 4dp at density 2.625 is 10.5, which becomes 10px.
         */
        private fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
    }
}
