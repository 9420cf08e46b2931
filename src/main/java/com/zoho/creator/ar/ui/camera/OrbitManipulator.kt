/*
 * Moves a camera's eye and target in response to drag and scroll gestures: it orbits around a
 * pivot, pans sideways, or dollies along the view direction. A gesture starts with grabBegin or
 * scroll and is fed pointer positions through grabUpdate. Each mode builds up a pending delta
 * (angles, pan offset or distance) that update applies, all at once or a fraction per call when
 * damping is on. grabEnd discards whatever is left. Orbiting turns the eye's position around the
 * pivot into angles in a Bookmark, changes those angles, then rebuilds eye and target from them;
 * getLookAt hands the result to the caller.
 */
package com.zoho.creator.ar.ui.camera

import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.normalize
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Orbit manipulator will rotate the camera around a pivot point.
 *
 * Supported controls include scrolling to zoom along the viewing vector,
 * grabbing to orbit, and grabbing to pan.
 */
class OrbitManipulator(
        properties: ManipulatorProperties
) {
    /**
     * Replaced only by updateConfiguration, and read on every update for speeds, damping, distance
     * limits, fov and viewport size.
     */
    var properties: ManipulatorProperties = properties
        private set

    /**
     * These defaults are overwritten in init by updateConfiguration, so the camera starts at the
     * positions given in the properties.
     */
    private var eye = Float3(0.0f, 0.0f, -1.0f)
    private var target = Float3(0.0f, 0.0f, +2.0f)
    // -1: idle, 0: orbiting, 1: panning, 2: scrolling
    private var state = -1
    /**
     * Centre of orbit: it moves with pans but not with dollies, so scrolling changes the
     * eye-to-pivot distance that update clamps.
     */
    private var pivot = target
    /**
     * Reused across gestures: filled from the current eye in grabBegin, then its angles are
     * changed by each orbit update.
     */
    private var grabBookmark = Bookmark()

    /**
     * Last pointer position; grabUpdate works only with the difference from it.
     */
    private var grabX = 0
    private var grabY = 0
    private var deltaTheta = 0.0f
    private var deltaPhi = 0.0f
    private var deltaDistance = 0.0f
    /**
     * Assigned only in grabBegin, the only place that sets state 1, so they are set before the pan
     * branch reads them.
     */
    private lateinit var grapCameraX : Float3
    private lateinit var grapCameraY : Float3
    private var panOffset = Float3()
    /**
     * Toggled when a dolly carries the eye past the pivot, and stored as a negative bookmark
     * distance so a later orbit keeps the same facing.
     */
    private var isFlipped = false

    init {
        updateConfiguration(properties)
    }

    /**
     * Copies the positions into new vectors, so pivot and target do not share one object, and puts
     * the pivot back on the target.
     */
    fun updateConfiguration(properties: ManipulatorProperties) {
        this.properties = properties
        eye = Float3(
            properties.eyePosition
        )
        target = Float3(
            properties.targetPosition
        )
        pivot = Float3(target)
    }

    /**
     * The bookmark is taken before any delta is applied, and the camera axes are captured once, so
     * a pan follows the orientation the camera had when the grab started.
     */
    fun grabBegin(grabX: Int, grabY: Int, orbit: Boolean, cameraXData: Float3, cameraYData: Float3) {
        state = if (orbit) 0 else 1
        collectBookmarkData()
        this.grabX = grabX
        this.grabY = grabY
        grapCameraX = cameraXData
        grapCameraY = cameraYData
    }

    fun grabUpdate(grabX: Int, grabY: Int) {
        // Previous minus current: moving from x 100 to 110 gives x = -10, which adds -10 *
        // orbitSpeed.x to deltaTheta.
        val x = this.grabX - grabX
        val y = this.grabY - grabY
        this.grabX = grabX
        this.grabY = grabY
        when(state) {
            0 -> {
                deltaTheta += x * properties.orbitSpeed.x
                deltaPhi += y * properties.orbitSpeed.y

                update()
            }
            1 -> {
                val distanceVector = Float3(eye.x - target.x, eye.y - target.y, eye.z - target.z)
                val distance = sqrt((distanceVector.x * distanceVector.x + distanceVector.y * distanceVector.y + distanceVector.z * distanceVector.z).toDouble()).toFloat()
                // Half the visible height at the target's distance, so a drag moves the scene
                // about as far as the pointer. Example: distance 4 and fov 90 give tan(45°) = 1,
                // so viewHeight is 4.
                val viewHeight = distance *
                        tan((properties.fov / 2.0) * PI / 180.0).toFloat()
                val averageViewportSize = (properties.viewportSize.x + properties.viewportSize.y) / 2.0f
                // With a 800x600 viewport the average is 700, so a 10-pixel drag gives dx = 10 * 2
                // * 4 / 700 ≈ 0.114 world units.
                val dx: Float = x * 2 * viewHeight / averageViewportSize
                val dy: Float = y * 2 * viewHeight / averageViewportSize
                val offset = Float3()

                // The step along the captured camera X axis is added to the step along its Y axis,
                // both scaled by panSpeed, and the sum goes into panOffset.
                val offsetFromX = Float3(grapCameraX.x * dx, grapCameraX.y * dx, grapCameraX.z * dx)
                val panOffsetForX = Float3(offsetFromX.x * properties.panSpeed, offsetFromX.y * properties.panSpeed, offsetFromX.z * properties.panSpeed)
                val updateOffsetFromX = Float3(offset.x + panOffsetForX.x, offset.y + panOffsetForX.y, offset.z + panOffsetForX.z)

                val offsetFromY = Float3(grapCameraY.x * dy, grapCameraY.y * dy, grapCameraY.z * dy)
                val panOffsetForY = Float3(offsetFromY.x * properties.panSpeed, offsetFromY.y * properties.panSpeed, offsetFromY.z * properties.panSpeed)
                val updateOffsetFromY = Float3(updateOffsetFromX.x + panOffsetForY.x, updateOffsetFromX.y + panOffsetForY.y, updateOffsetFromX.z + panOffsetForY.z)

                panOffset = Float3(this.panOffset.x + updateOffsetFromY.x, this.panOffset.y + updateOffsetFromY.y, this.panOffset.z + updateOffsetFromY.z)

                update()
            }
            else -> {}
        }
    }

    /**
     * With damping, each call applies dampingFactor of the pending delta and keeps the rest, so
     * repeated calls ease the motion out. Without damping, the whole delta is used up at once.
     */
    fun update() {
        when (state) {
            0 -> {
                if (deltaPhi == 0.0f && deltaTheta == 0.0f) {
                    return
                }
                if (properties.isDampingEnabled) {
                    // The clamp keeps phi strictly inside the ±π/2 range that asin produces, so
                    // cos(phi) in jumpToBookmark stays positive.
                    grabBookmark.orbit.phi =
                        (grabBookmark.orbit.phi + deltaPhi * properties.dampingFactor).coerceIn(-1.4707963f, 1.4707963f)
                    grabBookmark.orbit.theta = grabBookmark.orbit.theta + deltaTheta * properties.dampingFactor
                    // Example: dampingFactor 0.25 and deltaPhi 0.4 add 0.1 to phi and leave 0.3
                    // pending.
                    deltaPhi *= 1 - properties.dampingFactor
                   deltaTheta *= 1 - properties.dampingFactor
                } else {
                    grabBookmark.orbit.phi =
                        (grabBookmark.orbit.phi + deltaPhi).coerceIn(-1.4707963f, 1.4707963f)
                    grabBookmark.orbit.theta = grabBookmark.orbit.theta + deltaTheta
                    deltaPhi = 0.0f
                    deltaTheta = 0.0f
                }
                jumpToBookmark(grabBookmark)
            }
            1 -> {
                if (panOffset.x == 0.0f && panOffset.y == 0.0f && panOffset.z == 0.0f) {
                    return
                }
                if (properties.isDampingEnabled) {
                    val dampedPanOffsetVector = Float3(panOffset.x * properties.dampingFactor, panOffset.y * properties.dampingFactor, panOffset.z * properties.dampingFactor)
                    // Pivot, eye and target all shift by the same vector, so the viewing direction
                    // and the orbit distance stay the same.
                    pivot = Float3(pivot.x + dampedPanOffsetVector.x, pivot.y + dampedPanOffsetVector.y, pivot.z + dampedPanOffsetVector.z)
                    eye = Float3(eye.x + dampedPanOffsetVector.x, eye.y + dampedPanOffsetVector.y, eye.z + dampedPanOffsetVector.z)
                    target = Float3(target.x + dampedPanOffsetVector.x, target.y + dampedPanOffsetVector.y, target.z + dampedPanOffsetVector.z)
                    val dampingFactor = 1 - properties.dampingFactor
                    panOffset = Float3(panOffset.x * dampingFactor, panOffset.y * dampingFactor, panOffset.z * dampingFactor )
                } else {
                    // Without damping the whole offset is applied once and then cleared.
                    pivot = Float3(pivot.x + panOffset.x, pivot.y + panOffset.y, pivot.z + panOffset.z)
                    eye = Float3(eye.x + panOffset.x, eye.y + panOffset.y, eye.z + panOffset.z)
                    target = Float3(target.x + panOffset.x, target.y + panOffset.y, target.z + panOffset.z)
                    panOffset.set(0,1,2,0.0f)
                }
            }
            2 -> {
                if (deltaDistance == 0.0f) {
                    return
                }
                // Dolly along the forward axis.
                val forward = normalize(Float3(target.x - eye.x, target.y - eye.y, target.z - eye.z))

                val pivotVector = Float3(pivot.x - eye.x, pivot.y - eye.y, pivot.z - eye.z)
                val distance = sqrt((pivotVector.x * pivotVector.x + pivotVector.y * pivotVector.y + pivotVector.z * pivotVector.z).toDouble()).toFloat()
                // Keep the distance to the pivot within the min/max range.
                val distanceOffset = distance - deltaDistance
                val nearSpringBack = Math.max(properties.minDistance, Math.min(distanceOffset, properties.maxDistance))
                deltaDistance -= nearSpringBack - distanceOffset
                if (properties.isDampingEnabled) {
                    val dampedDeltaDistance = deltaDistance * properties.dampingFactor
                    val resultVector = Float3(forward.x * dampedDeltaDistance, forward.y * dampedDeltaDistance, forward.z * dampedDeltaDistance)
                    eye = Float3(eye.x + resultVector.x, eye.y + resultVector.y, eye.z + resultVector.z)
                    target = Float3(target.x + resultVector.x, target.y + resultVector.y, target.z + resultVector.z)
                    deltaDistance *= 1 - properties.dampingFactor
                } else {
                    val resultVector = Float3(forward.x * deltaDistance, forward.y * deltaDistance, forward.z * deltaDistance)
                    eye = Float3(eye.x + resultVector.x, eye.y + resultVector.y, eye.z + resultVector.z)
                    target = Float3(target.x + resultVector.x, target.y + resultVector.y, target.z + resultVector.z)
                    deltaDistance = 0.0f
                }
                // A negative dot product means the dolly carried the eye past the pivot, so the
                // flip flag toggles.
                val newPivotVector = Float3(pivot.x - eye.x, pivot.y - eye.y, pivot.z - eye.z)
                val dot = pivotVector.x * newPivotVector.x + pivotVector.y * newPivotVector.y + pivotVector.z * newPivotVector.z
                if (dot < 0) {
                    isFlipped = !isFlipped
                }
            }
            else -> {}
        }
    }

    /**
     * Negative ticks give a positive delta, which moves toward the target. Example: zoomSpeed 0.1,
     * distance 5 and ticks -2 give a step of 1.0, so steps scale with distance.
     */
    fun scroll(ticks: Float) {
        state = 2
        val dir = Float3(target.x - eye.x, target.y - eye.y, target.z - eye.z)
        val distance = sqrt((dir.x * dir.x + dir.y * dir.y + dir.z * dir.z).toDouble()).toFloat()
        val scroll = properties.zoomSpeed * distance * -ticks
        deltaDistance += scroll
        update()
    }

    /**
     * Clearing every pending delta stops any damped motion, and state -1 makes update do nothing.
     */
    fun grabEnd() {
        state = -1
        deltaTheta = 0.0f
        deltaPhi = 0.0f
        deltaDistance = 0.0f
        panOffset = Float3()
    }

    /**
     * Converts the eye's direction from the pivot to angles: phi = asin(y), and π + atan2(-x, -z)
     * equals atan2(x, z) modulo 2π. These match the sin/cos formulas that jumpToBookmark uses to
     * rebuild the eye.
     */
    private fun collectBookmarkData() : Bookmark{
        grabBookmark.setMode(0);
        val eyeVector = Float3(eye.x - pivot.x, eye.y - pivot.y, eye.z - pivot.z)
        val distance = sqrt((eyeVector.x * eyeVector.x + eyeVector.y * eyeVector.y + eyeVector.z * eyeVector.z).toDouble()).toFloat()
        val forward = normalize(eyeVector)
        grabBookmark.orbit.phi = asin(forward.y);
        grabBookmark.orbit.theta = PI.toFloat() + atan2(-forward.x, -forward.z);
        grabBookmark.orbit.pivot = pivot;
        grabBookmark.orbit.distance = if (isFlipped) -1 * distance else distance;
        return grabBookmark
    }

    /**
     * Places the eye at pivot plus unit direction times |distance|. When not flipped, the target
     * steps back by the same length and lands on the pivot; when flipped, it goes further out
     * along that direction.
     */
    private fun jumpToBookmark(bookmark: Bookmark){
        pivot = bookmark.orbit.pivot
        val localOffset : Float3 = Float3(
                sin(bookmark.orbit.theta) * cos(bookmark.orbit.phi),
                sin(bookmark.orbit.phi),
                cos(bookmark.orbit.theta) * cos(bookmark.orbit.phi)
        );

        var distance : Float = abs(bookmark.orbit.distance);
        isFlipped = bookmark.orbit.distance < 0;

        val eyeVector = Float3(localOffset.x * distance, localOffset.y * distance, localOffset.z * distance)
        eye =  Float3(pivot.x + eyeVector.x, pivot.y + eyeVector.y, pivot.z + eyeVector.z)

        val targetDistance = if (isFlipped) {distance} else {-distance}
        val targetVector = Float3(localOffset.x * targetDistance, localOffset.y * targetDistance, localOffset.z * targetDistance)
        target = Float3(eye.x + targetVector.x, eye.y + targetVector.y, eye.z + targetVector.z)
    }

    /**
     * Returns the eye first and the target second.
     */
    fun getLookAt(): Pair<Float3, Float3> {
        return Pair(eye, target)
    }
}
