/*
 * Makes a camera-facing Sceneform node that passes tap and long-press events to optional outside
 * listeners, and lets the user drag it across its parent node after a long press when moving is
 * enabled. Activation attaches a gesture detector for touch input and registers the node as its
 * own tap and long-press listener. Deactivation undoes that registration and stops the background
 * pick thread. A drag runs as: long press reports -1, each ACTION_MOVE asks Filament on a
 * HandlerThread for the surface under the finger and reports 0, and release reports 1. Picked
 * points become newRealLocalPosition, and subclasses ease realLocalPosition toward it to place the
 * node.
 */
package com.zoho.creator.ar.ui.annotation

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.view.MotionEvent
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Node
import com.gorisse.thomas.sceneform.Filament
import com.google.ar.sceneform.math.Vector3
import com.zoho.creator.ar.ui.CustomNode
import com.zoho.creator.ar.ui.NodeGestureDetector

open class AnnotationNode(val context: Context) : CustomNode(), Node.OnTouchListener,
    Node.OnTapListener, Node.OnLongPressListener {

    /**
     * Built on first use, which is the attachTo call in onActivate.
     */
    private val gestureDetector: NodeGestureDetector by lazy {
        NodeGestureDetector(context)
    }
    private var startAnnotationMove: Boolean = false
    private var isAnnotationMoveEnabled: Boolean = false
    /**
     * Both flags must be set. Long press sets startAnnotationMove only when moving is enabled, and
     * release clears it, so each drag needs a new long press.
     */
    private val canMoveAnnotation: Boolean
        get() = startAnnotationMove && isAnnotationMoveEnabled

    /**
     * Resting position in the parent's local space, which subclasses turn into the node's actual
     * localPosition.
     */
    protected var realLocalPosition: Vector3 = Vector3.zero()

    /**
     * Pending target of a smooth move. Null means no transition is in progress.
     */
    protected var newRealLocalPosition: Vector3? = null

    /**
     * Only setRealLocalPosition changes this; it paces how fast subclasses close the gap to
     * newRealLocalPosition.
     */
    protected var lerpFactor: Float = 16.0F
        private set

    //This value will be used in view annotations to know whether the view is being dragged
    protected var isBeingDragged = false
        private set

    private var mNodeOnTapListener: Node.OnTapListener? = null
    private var mNodeOnLongPressListener: Node.OnLongPressListener? = null

    private var annotationMoveListener: AnnotationMoveListener? = null

    private var coordsPickThread: HandlerThread? = null
    private var coordsPickHandler: Handler? = null

    init {
        setLookAtCamera(true)
    }

    fun setAnnotationMoveEnabled(isAnnotationMoveEnabled: Boolean) {
        this.isAnnotationMoveEnabled = isAnnotationMoveEnabled
    }

    fun setAnnotationMoveListener(annotationMoveListener: AnnotationMoveListener?) {
        this.annotationMoveListener = annotationMoveListener
    }

    override fun onActivate() {
        super.onActivate()
        // Scale is reset on every activation; subclasses may override it per frame.
        worldScale = Vector3.one()

        // GestureDetector
        gestureDetector.attachTo(this)
        gestureDetector.setOnTouchListener(this)

        //Label node events
        super.setOnTapListener(this)
        super.setOnLongPressListener(this)
    }

    override fun onDeactivate() {
        super.onDeactivate()
        gestureDetector.attachTo(null)
        gestureDetector.setOnTouchListener(null)
        // The pick thread must not outlive the node's time in the scene.
        stopCoordsPickThread()

        super.setOnTapListener(null)
        super.setOnLongPressListener(null)
    }

    //Move views
    override fun onTouch(hitTestResult: HitTestResult, motionEvent: MotionEvent): Boolean {
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isBeingDragged = false
                // Intercepting is turned off here and turned back on at up or cancel, bracketing
                // the whole gesture.
                scene?.setAllowInterceptTouch(false)
            }
            MotionEvent.ACTION_MOVE -> {
                if (canMoveAnnotation) {
                    isBeingDragged = true
                    findHitPointAndMove(motionEvent)
                    // The pick is asynchronous, so this usually reports the target from an earlier
                    // pick, not this event's.
                    annotationMoveListener?.onAnnotationMoveAction(
                        0, this,
                        newRealLocalPosition ?: realLocalPosition
                    )
                }
                // Touch events are consumed only while moving is enabled, here and at the end of
                // the method.
                return isAnnotationMoveEnabled
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                scene?.setAllowInterceptTouch(true)
                isBeingDragged = false
                if (canMoveAnnotation) {
                    startAnnotationMove = false
                    annotationMoveListener?.onAnnotationMoveAction(
                        1, this,
                        newRealLocalPosition ?: realLocalPosition
                    )
                }
                // A fresh pick thread is created on the next drag by getCoordsPickHandler.
                stopCoordsPickThread()
            }
        }
        return isAnnotationMoveEnabled
    }

    protected open fun findHitPointAndMove(motionEvent: MotionEvent) {
        val scene = scene ?: return
        // Coordinates are copied out because the pick callback runs later on the handler thread.
        val touchX = motionEvent.x
        val touchY = motionEvent.y
        // Filament's viewport origin is bottom-left, so y is flipped: with a viewport height of
        // 1920, a touch at y 400 is picked at 1520.
        scene.renderer?.filamentView?.pick(
            motionEvent.x.toInt(),
            (scene.camera.viewportHeight - motionEvent.y.toInt()),
            getCoordsPickHandler()
        ) { result ->
            if (result.renderable == 0) return@pick
            // The ray uses the picked fragment depth, so it starts at the touched surface.
            val ray = scene.camera.screenPointToRay(
                touchX,
                touchY,
                result.fragCoords[2]
            )
            val parentNode = parentNode ?: return@pick
            val hit = scene.hitTest(ray, true)
            // Only hits on the parent node count, so the annotation can only slide over its
            // parent.
            if (hit.node == parentNode) {
                val rm = Filament.getEngine().renderableManager

                val rInstance = rm.getInstance(result.renderable)
                val count = rm.getPrimitiveCount(rInstance)
                // Hits on view renderables are ignored
                if (count > 0 && rm.getMaterialInstanceAt(
                        rInstance,
                        0
                    ).name == "sf_viewrenderable_material"
                ) {
                    return@pick
                } else {
                    val localPos = parentNode.worldToLocalPoint(hit.point)
                    // smoothTransition is true so the node eases to the point instead of jumping.
                    setRealLocalPosition(localPos, true)
                }
            }
        }
    }

    // Event dispatch
    override fun onTap(hitTestResult: HitTestResult?, event: MotionEvent?) {
        mNodeOnTapListener?.onTap(hitTestResult, event)
    }

    fun setOnAnnotationTapListener(listener: Node.OnTapListener?) {
        mNodeOnTapListener = listener
    }

    fun setOnAnnotationLongPressListener(listener: Node.OnLongPressListener?) {
        mNodeOnLongPressListener = listener
    }

    override fun onLongPress(hitTestResult: HitTestResult, event: MotionEvent) {
        if (isAnnotationMoveEnabled) {
            startAnnotationMove = true
            annotationMoveListener?.onAnnotationMoveAction(
                -1,
                this,
                realLocalPosition
            )
        }
        mNodeOnLongPressListener?.onLongPress(hitTestResult, event)
    }

    /**
     * Null when the node is not in a scene. Otherwise these are the screen x and y of the node's
     * world position.
     */
    fun getAnnotationScreenPosition(): Pair<Float, Float>? {
        val camera = scene?.camera ?: return null
        val annotationScreenPoint = camera.worldToScreenPoint(worldPosition)
        return Pair(annotationScreenPoint.x, annotationScreenPoint.y)
    }

    open fun setRealLocalPosition(
        position: Vector3,
        smoothTransition: Boolean = false,
        lerpFactor: Float = 16.0F
    ) {
        // A smooth move only records the target and pace; the actual position changes later, in a
        // subclass's per-frame update.
        if (smoothTransition) {
            this.newRealLocalPosition = position
            this.lerpFactor = lerpFactor
        } else {
            realLocalPosition = position
        }
    }

    /**
     * Starts the thread lazily, one per drag gesture.
     */
    private fun getCoordsPickHandler(): Handler {
        if (coordsPickThread == null) {
            val pickThread = HandlerThread("CoordsPickThread")
            val thread = pickThread.apply { start() }
            coordsPickHandler = Handler(thread.looper)
            coordsPickThread = pickThread
        }
        return coordsPickHandler!!
    }

    private fun stopCoordsPickThread() {
        try {
            // quitSafely and then join lets already queued picks finish before the fields are
            // cleared.
            coordsPickThread?.quitSafely()
            coordsPickThread?.join()
            coordsPickThread = null
            coordsPickHandler = null
        } catch (e: InterruptedException) {
            // That's ok
        }
    }
}
