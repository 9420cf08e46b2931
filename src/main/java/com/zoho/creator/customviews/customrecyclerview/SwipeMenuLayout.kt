/*
 * Lays out a card with one content child and optional left and right menu children, and slides the
 * content sideways by the swipe offsets a caller passes to onSwipe so that a menu shows behind it.
 * Children are sorted in onViewAdded by the positionForSwipe value of their LayoutParams.
 * mSwipeMenuState holds an integer state code that onSwipe reads to clamp the content translation;
 * setItemSwiped, closeMenu and closeMenuWithAnimation set that code directly. getMaxSwipe gives
 * the travel limit for each swipeType, either a fixed pixel length or the full width, optionally
 * scaled by a threshold, and menu clicks and state changes are forwarded to the two listeners.
 */
package com.zoho.creator.customviews.customrecyclerview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuViewImpl
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuItem
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuView
import com.zoho.creator.library.R
import kotlin.math.abs
import kotlin.math.sign

/**
 * Implements the menu-click callback so both menus report here, and onSwipeMenuItemClick forwards
 * each click according to which stored menu sent it.
 */
class SwipeMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CardView(context, attrs, defStyleAttr), SwipeMenuView.OnSwipeMenuViewClick {

    /**
     * onSwipeMenuStateChanged fires from the mSwipeMenuState setter for states 1, 2 and 4 and at
     * the end of setItemSwiped; onSwiped fires only when notifyOnSwipedCallback is called.
     */
    interface OnSwipeMenuStateChangeListener {
        fun onSwipeMenuStateChanged(swipeMenuState: Int)
        fun onSwiped(swipedMenuState: Int)
    }

    interface OnSwipeMenuItemClickListener {
        fun onLeftMenuItemClick(view: SwipeMenuView, menuItem: SwipeMenuItem<*>)
        fun onRightMenuItemClick(view: SwipeMenuView, menuItem: SwipeMenuItem<*>)
    }

    /**
     * Set in onViewAdded for a child whose positionForSwipe is 1 and cleared in onViewRemoved;
     * such a child must be a SwipeMenuViewImpl or the cast throws.
     */
    var mLeftMenuLayout: SwipeMenuViewImpl? = null
        private set

    /**
     * Set for a child whose positionForSwipe is 3; that child is also given right gravity so it
     * sits at the trailing edge.
     */
    var mRightMenuLayout: SwipeMenuViewImpl? = null
        private set

    /**
     * Any child not tagged 1 or 3; if several are added, the last one added is the one that moves.
     */
    private var mContentView: View? = null

    var onItemClickListener: OnSwipeMenuItemClickListener? = null

    /**
     * Holds the value mSwipeMenuState had before its last change; onSwipe uses it to pick a side
     * from the closed state and to stop a menu from being dragged across closed into the other
     * menu.
     */
    private var mPreviousSwipeState = 1

    /**
     * The setter records the previous value and notifies only when the value really changes, and
     * only for 1, 2 and 4; the other codes reach the listener through the explicit call in
     * setItemSwiped.
     */
    var mSwipeMenuState = 1
        set(value) {
            if (field != value) {
                mPreviousSwipeState = field
                field = value
                if(value == 2
                    || value == 4
                    || value == 1){
                    notifySwipeMenuStateChange()
                }
            }
        }

    /**
     * Chooses the travel limit and how the menus follow the content: 2 moves the menus with the
     * content, 3, 4 and 5 resize the menu to the swiped distance, and 4 and 5 use the full width
     * as the limit. It is copied from a menu's swipeMenuType whenever that side starts to open.
     */
    var swipeType: Int = 1

    var onSwipeMenuStateChangeListener: OnSwipeMenuStateChangeListener? = null
        private set

    fun setOnSwipeMenuStateChangeListener(onSwipeMenuStateChangeListener: OnSwipeMenuStateChangeListener?) {
        this.onSwipeMenuStateChangeListener = onSwipeMenuStateChangeListener
    }

    /**
     * Travel limit in pixels for swipe types other than 4 and 5, set to 300 dp in init; at density
     * 2 that is 600 pixels.
     */
    var maxSwipeForSwipeMenuView: Float = 0f
        private set

    fun setMaxSwipeForSwipeMenuView(maxSwipeForSwipeMenuView: Float) {
        this.maxSwipeForSwipeMenuView = maxSwipeForSwipeMenuView
    }

    private val deviceDensity = context.resources.displayMetrics.density

    fun reInitializeState() {
        closeMenu()
    }

    init {
        maxSwipeForSwipeMenuView = deviceDensity * 300
    }

    /**
     * Menu widths come from getMaxSwipe with the swipeType current at the time of adding, which is
     * 1 unless it was changed first, so the width is maxSwipeForSwipeMenuView.
     */
    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // The cast needs every child to carry this class's LayoutParams, which checkLayoutParams
        // and the generateLayoutParams overrides provide.
        when ((child.layoutParams as LayoutParams).positionForSwipe) {
            1 -> {
                // Menus start hidden and are shown only when onSwipe or setItemSwiped opens their
                // side.
                child.visibility = View.GONE
                mLeftMenuLayout = child as SwipeMenuViewImpl
                mLeftMenuLayout?.layoutParams?.width = getMaxSwipe(swipeType).toInt()
                mLeftMenuLayout?.registerSwipeMenuItemClickListener(this)
            }
            3 -> {
                child.visibility = View.GONE
                mRightMenuLayout = child as SwipeMenuViewImpl
                mRightMenuLayout?.registerSwipeMenuItemClickListener(this)
                (mRightMenuLayout?.layoutParams as LayoutParams).gravity = Gravity.RIGHT
                mRightMenuLayout?.layoutParams?.width = getMaxSwipe(swipeType).toInt()
                if(swipeType == 1) {
                    // For type 1 the right menu is parked 144 dp to the right, the same offset
                    // hideRightSwipeMenu restores.
                    mRightMenuLayout?.translationX = (144 * deviceDensity)
                }
            }
            else -> {
                mContentView = child
            }
        }
    }

    /**
     * Dropping the matching reference lets the null-safe calls elsewhere skip a menu that has been
     * removed.
     */
    override fun onViewRemoved(view: View?) {
        super.onViewRemoved(view)
        if (view != null) {
            if (view == mContentView) {
                mContentView = null
            } else if (view == mLeftMenuLayout) {
                mLeftMenuLayout = null
            } else if (view == mRightMenuLayout) {
                mRightMenuLayout = null
            }
        }
    }

    /**
     * Set by setItemSwiped when the needed sizes are still zero; onLayout replays setItemSwiped
     * with the saved swipeThreshold.
     */
    private var resetRequired: Boolean = false
    private var swipeThreshold: Float? = null

    /**
     * Puts the layout into a state at once, with no drag. Setting the current and the previous
     * state to the same code makes the next drag treat it as a resting state. Both menus are
     * hidden and only the matching one is shown again. swipeCompleted is passed as true, so
     * onSwipe skips side detection and for type 5 measures the target offset rather than the
     * current translation.
     */
    fun setItemSwiped(swipeState: Int, threshold: Float?) {
        mSwipeMenuState = swipeState
        mPreviousSwipeState = swipeState
        hideSwipeMenu()
        // If the layout, or the right menu being opened, has no size yet, widths used by getMaxSwipe are zero, so
        // the same state is applied again on the next layout pass.
        if ((width == 0 || ((swipeState == 3 || swipeState == 7) && mRightMenuLayout != null && mRightMenuLayout?.width == 0))) {
            resetRequired = true
            swipeThreshold = threshold
        }
        when (swipeState) {
            6 -> {
                val maxSwipe = getMaxSwipe(swipeType)
                // Example with swipeType already 5, width 1000 and threshold 0.1: currentSwipe is
                // 200; in onSwipe the state-6 branch adds the threshold offset 200 to get 400,
                // then clamps to the threshold limit of 200.
                val currentSwipe = if(threshold != null) (maxSwipe * threshold * 2) else maxSwipe
                swipeType = mLeftMenuLayout?.swipeMenuType ?: 1
                onSwipe(currentSwipe, threshold, false, true)
                mLeftMenuLayout?.visibility = View.VISIBLE
            }
            7 -> {
                val maxSwipe = getMaxSwipe(swipeType)
                val currentSwipe = if(threshold != null) (maxSwipe * threshold * 2) else maxSwipe
                swipeType = mRightMenuLayout?.swipeMenuType ?: 1
                onSwipe(-currentSwipe, threshold, false, true)
                mRightMenuLayout?.visibility = View.VISIBLE
            }
            5 -> {
                swipeType = mLeftMenuLayout?.swipeMenuType ?: 1
                onSwipe(getMaxSwipe(swipeType), threshold, false, true)
                mLeftMenuLayout?.visibility = View.VISIBLE
            }
            3 -> {
                swipeType = mRightMenuLayout?.swipeMenuType ?: 1
                onSwipe(-getMaxSwipe(swipeType), threshold, false, true)
                mRightMenuLayout?.visibility = View.VISIBLE
            }
            else -> {
                onSwipe(0f, threshold, false, true)
            }
        }
        // Called explicitly because the setter does not report states 3, 5, 6 and 7.
        notifySwipeMenuStateChange()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The flag is cleared before the replay; if the sizes are still zero, setItemSwiped sets
        // it again and the next layout pass retries.
        if (resetRequired) {
            resetRequired = false
            setItemSwiped(mSwipeMenuState, swipeThreshold)
        }
    }


    /**
     * Entry point for drag offsets; swipeCompleted is false, so a first move from the closed state
     * picks a side.
     */
    fun onSwipe(delta: Float, swipeThreshold: Float?, ignoreThreshold: Boolean) {
        onSwipe(delta, swipeThreshold, ignoreThreshold, false)
    }

    private fun onSwipe(deltaX: Float, swipeThreshold: Float?, ignoreThreshold: Boolean, swipeCompleted: Boolean) {

        // Each branch below treats deltaX as a total offset from that state's resting position (0
        // for 1, 2 and 4, the full limit for 3 and 5, the threshold offset for 6 and 7), not as an
        // increment.
        var delta: Float = deltaX

        val maxSwipe: Float
        // For type 5 with a threshold, the limit stays at the threshold offset until the swipe
        // passes 1.5 times that offset, then becomes the full width. Example: width 1000 and
        // threshold 0.1 give a limit of 200 until the offset exceeds 300, then 1000. Outside an
        // applied state, the offset is the content translation left by the previous call.
        if(swipeType == 5 && swipeThreshold != null){
            val swipeValueMaxThresholdForShowAll = getMaxSwipe(swipeType) * swipeThreshold * 3
            val currentSwipeOffset = if(swipeCompleted){
                delta
            }
            else{
                mContentView?.translationX
            }
            maxSwipe = if(currentSwipeOffset != null && abs(currentSwipeOffset) > swipeValueMaxThresholdForShowAll){
                getMaxSwipe(swipeType, null, ignoreThreshold)
            }
            else{
                getMaxSwipe(swipeType, swipeThreshold, ignoreThreshold)
            }
        }
        else {
            maxSwipe = getMaxSwipe(swipeType, swipeThreshold, ignoreThreshold)
        }
        mContentView?.let {
            when {
                (mSwipeMenuState == 1) -> {
                    var x = when {
                        (abs(delta) > maxSwipe) -> maxSwipe * sign(delta)
                        else -> delta
                    }
                    if(!swipeCompleted) {
                        when {
                            (mPreviousSwipeState == 1
                                    || mPreviousSwipeState == 4
                                    || mPreviousSwipeState == 2) -> {
                                when {
                                    (delta > 0) -> {
                                        mSwipeMenuState = 4
                                        swipeType = mLeftMenuLayout?.swipeMenuType ?: 1
                                        mLeftMenuLayout?.visibility = View.VISIBLE
                                    }
                                    (delta < 0) -> {
                                        mSwipeMenuState = 2
                                        swipeType = mRightMenuLayout?.swipeMenuType ?: 1
                                        mRightMenuLayout?.visibility = View.VISIBLE
                                    }
                                }
                            }
                            (mPreviousSwipeState == 3) -> {
                                if(x > 0) {
                                    x = 0f
                                }
                            }
                            (mPreviousSwipeState == 5) -> {
                                if(x < 0) {
                                    x = 0f
                                }
                            }
                        }
                    }
                    (x)
                }
                (mSwipeMenuState == 2 || mSwipeMenuState == 3) -> {
                    // State 3 measures from the open position. With maxSwipe 600, a delta of 100
                    // gives -500; any result is clamped to the range from -600 to 0.
                    if(mSwipeMenuState != 2) {
                        delta += -maxSwipe
                    }
                    when {
                        (delta > 0) -> {
                            0.0f
                        }
                        (delta < -maxSwipe) -> {
                            (-maxSwipe)
                        }
                        else -> {
                            (delta)
                        }
                    }
                }
                (mSwipeMenuState == 4 || mSwipeMenuState == 5) -> {
                    // Mirror of the right side: state 5 adds maxSwipe, and the result is clamped
                    // to the range from 0 to maxSwipe.
                    if(mSwipeMenuState != 4) {
                        delta += maxSwipe
                    }
                    when {
                        (delta < 0) -> {
                            0.0f
                        }
                        (delta > maxSwipe) -> {
                            (maxSwipe)
                        }
                        else -> {
                            (delta)
                        }
                    }
                }
                (mSwipeMenuState == 6) -> {
                    // Snapped states rest at the threshold offset (2 × threshold × limit), and the
                    // delta moves the content from there within the range from 0 to maxSwipe.
                    val x = getMaxSwipe(swipeType, swipeThreshold, false) + delta
                    when {
                        (x < 0) -> 0.0f
                        (x > maxSwipe) -> maxSwipe
                        else -> x
                    }
                }
                (mSwipeMenuState == 7) -> {
                    val x = -getMaxSwipe(swipeType, swipeThreshold, false) + delta
                    when {
                        (x > 0.0f) -> 0.0f
                        (x < -maxSwipe) -> (-maxSwipe)
                        else -> x
                    }
                }
                else -> {
                    // Any other code keeps the current translation, so nothing moves.
                    it.translationX
                }
            }.also { x ->
                it.translationX = x
            }
        }

        // Menu offsets are cleared on each call and set again below for types 2 to 5, so for type
        // 1 a visible menu sits at its laid-out place.
        mLeftMenuLayout?.translationX = 0.0f
        mRightMenuLayout?.translationX = 0.0f

        when(swipeType) {
            // The right menu's translation is its width plus the content translation, so it
            // reaches 0 when the content has moved its full width; the left menu starts at
            // -maxSwipe and comes in with the content.
            2 -> {
                when (mSwipeMenuState) {
                    2, 3 -> {
                        mRightMenuLayout?.let { rightMenu ->
                            rightMenu.translationX = (rightMenu.width + (mContentView?.translationX!!))
                        }
                    }
                    4, 5 -> {
                        mLeftMenuLayout?.let { leftMenu ->
                            leftMenu.translationX = ((-maxSwipe) + (mContentView?.translationX!!))
                        }
                    }
                }
            }
            // The menu width follows the swiped distance. Example: minimumWidth 100 and a swipe of
            // 40 give a width of 100 with a translation of 60, so only 40 pixels are uncovered.
            3, 4, 5 -> {
                mContentView!!.translationX.let { translationDelta ->
                    val currentSwipe = abs(translationDelta).toInt()
                    when (mSwipeMenuState) {
                        2, 3, 7 -> {
                            mRightMenuLayout!!.minimumWidth.let { minWidth ->
                                // Keep the menu at least its minimum width, shifting it so only the swiped part shows
                                if(minWidth > 0 && currentSwipe < minWidth) {
                                    mRightMenuLayout?.layoutParams?.width = minWidth
                                    mRightMenuLayout?.translationX = (minWidth - abs(mContentView?.translationX!!))
                                }
                                else{
                                    mRightMenuLayout?.layoutParams?.width = currentSwipe
                                }
                            }
                            mRightMenuLayout?.requestLayout()
                        }
                        4, 5, 6 -> {
                            mLeftMenuLayout!!.minimumWidth.let { minWidth ->
                                if(minWidth > 0 && currentSwipe < minWidth) {
                                    mLeftMenuLayout?.layoutParams?.width = minWidth
                                    mLeftMenuLayout?.translationX = -(minWidth - abs(mContentView?.translationX!!))
                                }
                                else{
                                    mLeftMenuLayout?.layoutParams?.width = currentSwipe
                                }
                            }
                            mLeftMenuLayout?.requestLayout()
                        }
                    }
                }
            }
        }

    }


    /**
     * resetState runs first, so onSwipe takes the state-1 branch with swipeCompleted true and puts
     * the content at 0 without side detection.
     */
    fun closeMenu() {
        resetState()
        hideSwipeMenu()
        onSwipe(0f, null, false,true)
    }

    /**
     * The state is reset before animating, so listeners see the close at once. At the end of the
     * animation the listener reads the state then, so if a new swipe has started it hides only the
     * other side's menu.
     */
    fun closeMenuWithAnimation() {
        if (mSwipeMenuState != 1 && mContentView != null) {
            resetState()
            val animator = mContentView!!.animate()
            animator.setDuration(150L)
            animator.translationX(0f)
            animator.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    when (mSwipeMenuState) {
                        1 -> {
                            hideSwipeMenu()
                        }
                        2, 3 -> {
                            hideLeftSwipeMenu()
                        }
                        4, 5 -> {
                            hideRightSwipeMenu()
                        }
                    }
                }
            })
            animator.start()
        }
    }

    /**
     * Resetting both codes makes the next drag start from closed, and the setter reports state 1
     * if the state changed.
     */
    fun resetState() {
        mSwipeMenuState = 1
        mPreviousSwipeState = 1
    }

    /**
     * Together with the generateLayoutParams overrides, this makes every child carry this
     * LayoutParams, which onViewAdded casts to.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    override fun generateLayoutParams(attrs: AttributeSet?): FrameLayout.LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateDefaultLayoutParams(): FrameLayout.LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
        return LayoutParams(p)
    }

    class LayoutParams : FrameLayout.LayoutParams {

        /**
         * 1 marks the left menu and 3 the right menu; the default -1 and any other value make the
         * child the content.
         */
        var positionForSwipe = -1
            private set

        fun setPositionForSwipe(positionForSwipe: Int) {
            this.positionForSwipe = positionForSwipe
        }

        constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
            (context.obtainStyledAttributes(attributeSet, R.styleable.SwipeMenuLayout_Layout)).apply {
                positionForSwipe = getInt(R.styleable.SwipeMenuLayout_Layout_layout_swipe_menu_position, -1)
                recycle()
            }
        }

        constructor(width: Int, height: Int) : super(width, height)

        /**
         * Only params of this same type keep their position; other params get -1, so that child
         * becomes the content.
         */
        constructor(source: ViewGroup.LayoutParams?) : super(source!!){
            if (source is LayoutParams) {
                positionForSwipe = source.positionForSwipe
            }
        }
    }

    fun hideSwipeMenu() {
        hideLeftSwipeMenu()
        hideRightSwipeMenu()
    }

    /**
     * For type 2 the left menu is parked at -maxSwipe, where onSwipe places it when the content is
     * at 0.
     */
    fun hideLeftSwipeMenu() {
        mLeftMenuLayout?.visibility = View.GONE
        if(swipeType == 2) {
            mLeftMenuLayout?.translationX = -getMaxSwipe(swipeType)
        }
        else{
            mLeftMenuLayout?.translationX = 0f
        }
    }

    /**
     * Type 1 parks the right menu 144 dp to the right and type 2 at maxSwipe; other types leave
     * its translation as it is.
     */
    fun hideRightSwipeMenu() {
        mRightMenuLayout?.visibility = View.GONE
        when(swipeType){
            1 -> {
                mRightMenuLayout?.translationX = (144 * deviceDensity)
            }
            2 -> {
                mRightMenuLayout?.translationX = getMaxSwipe(swipeType)
            }
        }
    }

    fun notifyOnSwipedCallback(){
        onSwipeMenuStateChangeListener?.onSwiped(mSwipeMenuState)
    }

    fun notifySwipeMenuStateChange() {
        onSwipeMenuStateChangeListener?.onSwipeMenuStateChanged(mSwipeMenuState)
    }

    /**
     * The menu is matched by identity against the stored menus; a click from any other view is
     * ignored.
     */
    override fun onSwipeMenuItemClick(view: SwipeMenuView, menuItem: SwipeMenuItem<*>) {
        when(view){
            mLeftMenuLayout -> {
                onItemClickListener?.onLeftMenuItemClick(view, menuItem)
            }
            mRightMenuLayout -> {
                onItemClickListener?.onRightMenuItemClick(view, menuItem)
            }
        }
    }

    /**
     * Types 4 and 5 return the current width, which is 0 before layout; all others return
     * maxSwipeForSwipeMenuView.
     */
    private fun getMaxSwipe(type: Int): Float {
        return when(type){
            4, 5 -> {
                ((width).toFloat())
            }
            else -> {
                (maxSwipeForSwipeMenuView)
            }
        }
    }

    /**
     * A threshold scales the limit by twice its value unless ignoreThreshold is set. Example: 600
     * with 0.25 gives 300.
     */
    private fun getMaxSwipe(type: Int, threshold: Float?, ignoreThreshold: Boolean): Float {
        return when{
            !ignoreThreshold && threshold != null -> {
                (getMaxSwipe(type) * threshold * 2)
            }
            else -> {
                getMaxSwipe(type)
            }
        }
    }

    // An opened state becomes the matching snapped state while the swipe is still within the snap distance
    fun getSwipeMenuState(threshold: Float?, swipeMenuState: Int): Int {
        // Only type 5 with a threshold is changed. The swipe is compared with twice threshold ×
        // limit, the same offset setItemSwiped uses for 6 and 7. Example: width 1000 and threshold
        // 0.1 turn 3 into 7 when the content has moved 200 pixels or less.
        return when {
            (swipeType != 5 || threshold == null) -> swipeMenuState
            else -> {
                val currentSwipe = abs(mContentView!!.translationX)
                val snapLoadingDistance = threshold * getMaxSwipe(swipeType)
                when (swipeMenuState) {
                    3 -> {
                        if(currentSwipe <= snapLoadingDistance * 2) {
                            7
                        }
                        else{
                            swipeMenuState
                        }
                    }
                    5 -> {
                        if(currentSwipe <= snapLoadingDistance * 2){
                            6
                        }
                        else{
                            swipeMenuState
                        }
                    }
                    else -> {
                        swipeMenuState
                    }
                }
            }
        }
    }
}
