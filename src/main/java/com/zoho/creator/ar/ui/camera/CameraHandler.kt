/*
 * Turns Sceneform touch input into orbit-camera moves and also plays scripted camera animations.
 * Touch events go through onInterceptSceneTouchEvent or onSceneTouch into onTouchEvent. It buffers
 * early MOVE samples until a pan, move or zoom is recognised, then feeds each later sample to the
 * lazily built OrbitManipulator and writes the resulting eye and target back into the Sceneform
 * camera. ACTION_DOWN reloads the manipulator from the camera's current state, and ACTION_UP or
 * ACTION_CANCEL clears the gesture. Each frame, onUpdate applies a running
 * SimpleCameraOrbitAnimator's look-at if there is one; otherwise it lets the manipulator update.
 */
package com.zoho.creator.ar.ui.camera

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration

import com.google.android.filament.utils.Float2
import com.google.android.filament.utils.Float3
import com.google.ar.sceneform.Camera
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.SceneView
import com.google.ar.sceneform.math.Vector3
import com.zoho.creator.ar.Utils
import com.zoho.creator.ar.interfaces.CameraHelper
import com.zoho.creator.ar.interfaces.CameraObserver
import com.zoho.creator.ar.ui.TouchData

import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.sqrt

class CameraHandler(
    context: Context,
    val sceneView: SceneView
) : Scene.OnTouchListener,
    Scene.OnUpdateListener ,CameraHelper{

  /**
   * The Sceneform camera whose target translation and world position are overwritten by every
   * applied gesture step and animation frame.
   */
  private val camera = sceneView.scene.camera
  private val cameraObservers = ArrayList<CameraObserver>(1)
  /**
   * Samples gathered only while no gesture is recognised: pan gets one-finger samples, and move
   * and zoom both get two-finger samples. All three are cleared on ACTION_DOWN and in endGesture.
   */
  private val tentativeMoveEvents = ArrayList<TouchData>()
  private val tentativePanEvents = ArrayList<TouchData>()
  private val tentativeZoomEvents = ArrayList<TouchData>()
  /**
   * -1 equals GESTURE_TYPE_EMPTY, the only state in which isSceneBeingInteracted is false.
   */
  private var currentGesture = -1
  /**
   * The last applied sample. Zoom uses it for the separation delta; null means the next matching
   * sample only primes it.
   */
  private var previousTouchData: TouchData? = null
  /**
   * Pan is accepted with 2 samples, but move and zoom need more than 2 (that is, at least 3),
   * because their size checks use <=.
   */
  private val gestureConfidenceCount = 2
  /**
   * Derived from the device touch slop in init; for example, a slop of 8 px gives pan 8 and the
   * other three thresholds 16.
   */
  private val panConfidenceDistance: Int
  private val zoomConfidenceDistance: Int
  private val zoomFingerSeperationConfidenceDistance: Int
  private val moveConfidenceDistance: Int
  /**
   * Non-null only while an animation is in flight; the listener set in animateOrbitCamera nulls it
   * on end or cancel.
   */
  private var orbitAnimator: SimpleCameraOrbitAnimator? = null

  init {
    val touchSlopConfiguration = ViewConfiguration.get(context)
    panConfidenceDistance = touchSlopConfiguration.scaledTouchSlop
    zoomConfidenceDistance = touchSlopConfiguration.scaledTouchSlop * 2
    zoomFingerSeperationConfidenceDistance = touchSlopConfiguration.scaledTouchSlop * 2
    moveConfidenceDistance = touchSlopConfiguration.scaledTouchSlop * 2
    // Registering here means onUpdate runs every frame from construction onward.
    sceneView.scene.addOnUpdateListener(this)
  }

  override fun registerCameraInteractionListener(cameraObserver: CameraObserver) {
    if (!cameraObservers.contains(cameraObserver)) {
      cameraObservers.add(cameraObserver)
    }
  }

  private fun dispatchCameraInteraction() {
    cameraObservers.forEach {
      it.onCameraBeingInteracted()
    }
  }

  /**
   * A running animation takes priority over the manipulator. In the else branch, nothing from the
   * manipulator's update is written to the camera here.
   */
  override fun onUpdate(frameTime: FrameTime) {
    // Copied to a local so the mutable property can be smart-cast after the null check.
    val orbitAnimator = orbitAnimator
    if (orbitAnimator != null && orbitAnimator.isRunning) {
      val lookAt = orbitAnimator.getLookAt()

      val cameraPosition = lookAt.first
      val cameraTarget = lookAt.second
      updateCameraAndTargetPosition(cameraPosition, cameraTarget)
    } else {
      orbitManipulator.update()
    }
  }

  /**
   * Places the camera at eyePosition and aims it at targetPosition. The target is expressed as a
   * translation relative to the target node, and the eye is written directly as the world
   * position.
   */
  private fun updateCameraAndTargetPosition(
      eyePosition: Float3,
      targetPosition: Float3
  ) {
    /* Scene view matrix = Inverse(Camera World Model Matrix)
     * Inverse(Translation * Rotation * Scale) =
     * Inverse(Rotation) * Inverse(Translation) * Inverse(Scale)
     * Now assume that scale is not used at all in world model matrix.
     * Now, Inverse(Translation * Rotation) =
     * Inverse(Rotation) * Inverse(Translation)
     *
     * LookAt function: Translation.
     *  let this be
     *  [
     *    [ 1, 0, 0, a],
     *    [ 0, 1, 0, b],
     *    [ 0, 0, 1, c],
     *    [ 0, 0, 0, 1]
     *  ]
     *
     *  = [
     *    [ 1, 0, 0, -a],
     *    [ 0, 1, 0, -b],
     *    [ 0, 0, 1, -c],
     *    [ 0, 0, 0, 1]
     *  ]
     *
     *  Now, where is Inverse(Rotation) in these matrices.
     *  Rotation matrices are orthogonal.
     *  R * R.transpose() = R.transpose() * R = Identity
     *  =>
     *  R.transpose() = R.inverse()
     * */
    val tempTargetPosition = Vector3(
        targetPosition.get(0),
        targetPosition.get(1),
        targetPosition.get(2)
    )
    val camera = this.camera
    val currentTargetNodePosition = camera.targetProvider.targetNodePosition
    // The translation is relative to the target node; for example, a desired target (1,0,0) with
    // the node at (0.5,0,0) gives a translation of (0.5,0,0).
    val updatedTargetPosition = Vector3.subtract(tempTargetPosition, currentTargetNodePosition)

    camera.setTargetTranslation(updatedTargetPosition)

    val cameraWorldPosition = camera.worldPosition
    // The vector read from the camera is overwritten component by component and then assigned
    // back.
    val updatedCameraWorldPosition = applyFloat3ToVector(cameraWorldPosition, eyePosition)
    camera.worldPosition = updatedCameraWorldPosition
  }

  override fun onInterceptSceneTouchEvent(
      hitTestResult: HitTestResult,
      motionEvent: MotionEvent
  ): Boolean {
    // Once a gesture is active, MOVE events are claimed immediately without being processed here.
    if (motionEvent.actionMasked == MotionEvent.ACTION_MOVE && isSceneBeingInteracted()) return true
    onSceneTouch(hitTestResult, motionEvent)
    // Other events are processed first, and they are intercepted only if that processing left a
    // gesture active.
    return isSceneBeingInteracted()
  }

  private fun isSceneBeingInteracted() =
      currentGesture == GESTURE_TYPE_MOVE || currentGesture == GESTURE_TYPE_PAN ||
          currentGesture == GESTURE_TYPE_ZOOM

  override fun onSceneTouch(
      hitTestResult: HitTestResult,
      motionEvent: MotionEvent
  ): Boolean {
    onTouchEvent(motionEvent)
    // Always reports the event as consumed.
    return true
  }

  /**
   * Only DOWN, MOVE, UP and CANCEL are handled; secondary pointer down and up actions fall through
   * and are ignored.
   */
  private fun onTouchEvent(event: MotionEvent) {
    when (event.actionMasked) {
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        endGesture()
      }

      MotionEvent.ACTION_MOVE -> {
        val inputEvent = TouchData(event, sceneView.height)
        // If the finger count no longer fits the active gesture (for example, one finger lifts
        // mid-zoom), the previous sample is dropped but the gesture stays set. The next fitting
        // sample then only re-primes, so deltas never span the mismatch.
        if ((event.pointerCount != 1 && currentGesture == GESTURE_TYPE_PAN) ||
            (event.pointerCount != 2 && currentGesture == GESTURE_TYPE_ZOOM) ||
            (event.pointerCount != 2 && currentGesture == GESTURE_TYPE_MOVE)
        ) {
          previousTouchData = null
          return
        }

        // This also runs in the empty state, so the first MOVE after a reset only primes and is
        // never added to the tentative lists.
        if (previousTouchData == null) {
          previousTouchData = inputEvent
          return
        }
        val manipulator = orbitManipulator

        when (currentGesture) {
          // Pan and move share this update path; they differ only in the flag given to grabBegin.
          GESTURE_TYPE_PAN -> {
            manipulator.grabUpdate(inputEvent.getX(), inputEvent.getY())
            val lookAt = manipulator.getLookAt()
            updateCameraAndTargetPosition(lookAt.first, lookAt.second)
            previousTouchData = inputEvent
            dispatchCameraInteraction()
          }

          GESTURE_TYPE_MOVE -> {
            manipulator.grabUpdate(inputEvent.getX(), inputEvent.getY())
            val lookAt = manipulator.getLookAt()
            updateCameraAndTargetPosition(lookAt.first, lookAt.second)
            previousTouchData = inputEvent
            dispatchCameraInteraction()
          }

          GESTURE_TYPE_ZOOM -> {
            // Passes previous minus current finger separation; for example, fingers spreading from
            // 300 to 320 px pass -20.
            manipulator.scroll(previousTouchData!!.getSeparation() - inputEvent.getSeparation())
            // Zoom applies only the new eye position; the camera target is left unchanged.
            val cameraPosition = manipulator.getLookAt().first
            val cameraWorldPosition = camera.worldPosition
            val updatedCameraWorldPosition = applyFloat3ToVector(cameraWorldPosition, cameraPosition)
            camera.worldPosition = updatedCameraWorldPosition
            previousTouchData = inputEvent
            dispatchCameraInteraction()
          }

          // Checks run in order: pan, then move, then zoom. Pan samples come only from one finger,
          // so it never competes with the other two. With two fingers, a midpoint shift past the
          // move threshold wins over a separation change in the same sample.
          GESTURE_TYPE_EMPTY -> {
            if (event.pointerCount == 1) {
              tentativePanEvents.add(inputEvent)
            }

            if (event.pointerCount == 2) {
              tentativeMoveEvents.add(inputEvent)
              tentativeZoomEvents.add(inputEvent)
            }

            if (isPanGesture()) {
              // The axis columns are sampled from the camera at the moment the grab begins.
              manipulator.grabBegin(
                  inputEvent.getX(),
                  inputEvent.getY(),
                  true,
                  getCameraXColumnData(),
                  getCameraYColumnData()
              )
              currentGesture = GESTURE_TYPE_PAN
            } else if (isMoveGesture()) {
              manipulator.grabBegin(
                  inputEvent.getX(),
                  inputEvent.getY(),
                  false,
                  getCameraXColumnData(),
                  getCameraYColumnData()
              )
              currentGesture = GESTURE_TYPE_MOVE
            } else if (isZoomGesture()) {
              currentGesture = GESTURE_TYPE_ZOOM
              // Zoom seeds the previous sample, so its first delta is measured from the
              // recognising sample.
              previousTouchData = inputEvent
            }
          }
        }
      }

      // Reloads the manipulator from the live camera so each gesture starts from the current view,
      // including a pose left by an animation.
      MotionEvent.ACTION_DOWN -> {
        previousTouchData = null
        currentGesture = -1
        tentativeMoveEvents.clear()
        tentativePanEvents.clear()
        tentativeZoomEvents.clear()
        updateManipulatorData()
      }
    }
  }

  private fun getCameraXColumnData(): Float3 {
    // Entries 0-2 of Sceneform's column-major matrix form its first column, the camera's X axis in
    // world space.
    val data = camera.worldModelMatrix.data
    return Float3(data[0], data[1], data[2])
  }

  private fun getCameraYColumnData(): Float3 {
    // Entries 4-6 form the second column, the camera's Y axis.
    val data = camera.worldModelMatrix.data
    return Float3(data[4], data[5], data[6])
  }

  private fun updateManipulatorData() {
    val updatedTargetPosition = camera.updatedTargetPosition
    val worldPosition = camera.worldPosition
    val manipulator = orbitManipulator
    val properties = manipulator.properties
    properties.eyePosition = Float3(
        worldPosition.x,
        worldPosition.y,
        worldPosition.z
    )
    properties.targetPosition = Float3(
        updatedTargetPosition.x,
        updatedTargetPosition.y,
        updatedTargetPosition.z
    )
    properties.fov = camera.verticalFovDegrees
    properties.viewportSize = Float2(sceneView.width.toFloat(), sceneView.height.toFloat())
    // The limits follow the target's size; for example, a size of (1,1,1) has length ≈1.732,
    // giving maxDistance ≈3.46, while minDistance is always 0.001.
    val magnitude = camera.targetProvider.targetSize.length()
    properties.minDistance = 0.001F
    properties.maxDistance = magnitude * 2
    manipulator.updateConfiguration(properties)
  }

  private fun endGesture() {
    tentativeMoveEvents.clear()
    tentativePanEvents.clear()
    tentativeZoomEvents.clear()
    currentGesture = -1
    previousTouchData = null
    // grabEnd is called on every UP or CANCEL, whatever gesture was active.
    orbitManipulator.grabEnd()
  }

  /**
   * Compares only the first and last midpoints, not the path length. For example, with a slop of
   * 8, a move from (100,100) to (106,108) is 10 px, so it counts as a pan.
   */
  private fun isPanGesture(): Boolean {
    if (tentativePanEvents.size < gestureConfidenceCount) return false
    val firstMidpoint = tentativePanEvents.first().getMidpoint()
    val lastMidpoint = tentativePanEvents.last().getMidpoint()
    val distanceVector = Float2(
        x = firstMidpoint.x - lastMidpoint.x,
        y = firstMidpoint.y - lastMidpoint.y
    )
    val magnitude = sqrt(distanceVector.x * distanceVector.x + distanceVector.y * distanceVector.y)
    return magnitude > panConfidenceDistance
  }

  private fun isMoveGesture(): Boolean {
    if (tentativeMoveEvents.size <= gestureConfidenceCount) return false
    val firstMidpoint = tentativeMoveEvents.first().getMidpoint()
    val lastMidpoint = tentativeMoveEvents.last().getMidpoint()
    val distanceVector = Float2(
        x = firstMidpoint.x - lastMidpoint.x,
        y = firstMidpoint.y - lastMidpoint.y
    )
    val magnitude = sqrt(distanceVector.x * distanceVector.x + distanceVector.y * distanceVector.y)
    return magnitude > moveConfidenceDistance
  }

  /**
   * Both tests must hold: at least one separation exceeds twice the slop, and the separation
   * changed by more than twice the slop. For example, with a slop of 8, going from 100 to 120 px
   * passes both.
   */
  private fun isZoomGesture(): Boolean {
    if (tentativeZoomEvents.size <= gestureConfidenceCount) return false
    val firstTouchSeperation = tentativeZoomEvents.first().getSeparation()
    val lastTouchSeperation = tentativeZoomEvents.last().getSeparation()
    return (firstTouchSeperation > zoomFingerSeperationConfidenceDistance || lastTouchSeperation > zoomFingerSeperationConfidenceDistance) &&
        abs(lastTouchSeperation - firstTouchSeperation) > zoomConfidenceDistance
  }

  /**
   * Mutates and returns the same vector instance.
   */
  private fun applyFloat3ToVector(vector: Vector3, float3: Float3): Vector3 {
    vector.x = float3.get(0)
    vector.y = float3.get(1)
    vector.z = float3.get(2)
    return vector
  }

  /**
   * Built on first use, whether a frame or a touch. Speeds are divided by screen density; for
   * example, density 2 gives zoom 0.0025, orbit 0.005 and pan 0.45.
   */
  private val orbitManipulator by lazy {
    val density = sceneView.context.resources.displayMetrics.density
    OrbitManipulator(
        ManipulatorProperties().apply {
          zoomSpeed = 0.005f / density
          orbitSpeed = Float2(0.01f / density, 0.01f / density)
          panSpeed = 0.9f / density
        }
    )
  }

  companion object {
    private const val GESTURE_TYPE_PAN = 0
    private const val GESTURE_TYPE_ZOOM = 1
    private const val GESTURE_TYPE_MOVE = 2
    private const val GESTURE_TYPE_EMPTY = -1
  }

  /**
   * Animates the eye from its current world position to cameraPosition, and the target from the
   * camera's current target to the target node's world position.
   */
  internal fun resetCameraToPosition(cameraPosition: Float3, onComplete: () -> Unit = {}) {
    val worldPosition = camera.worldPosition
    val cameraFromPosition = Utils.getFloat3(worldPosition)
    val updatedTargetPosition = camera.updatedTargetPosition
    val targetFromPosition = Utils.getFloat3(updatedTargetPosition)

    val targetToPosition = Utils.getFloat3(camera.targetProvider.targetNodePosition)
    animateOrbitCamera(
        cameraFromPosition,
        cameraPosition,
        targetFromPosition,
        targetToPosition,
        onComplete
    )
  }

  internal fun animateOrbitCamera(
      cameraFrom: Float3,
      cameraTo: Float3,
      targetFrom: Float3,
      targetTo: Float3,
      onComplete: () -> Unit = {}
  ) {
    val orbitAnimator = orbitAnimator
    // A request made while an animation runs is dropped, and its onComplete is never called.
    if (orbitAnimator != null && orbitAnimator.isRunning) return
    val animator = SimpleCameraOrbitAnimator(cameraFrom, cameraTo, targetFrom, targetTo)
    animator.duration = 700L

    animator.animatorListener = object : AnimatorListenerAdapter() {
      // Cancel goes through the same cleanup as a normal end, so the state is cleared and
      // onComplete runs.
      override fun onAnimationCancel(animation: Animator) {
        onAnimationEnd(animation)
      }

      override fun onAnimationEnd(animation: Animator) {
        this@CameraHandler.orbitAnimator = null
        onComplete()
      }
    }
    animator.start()
    this.orbitAnimator = animator
  }
}
