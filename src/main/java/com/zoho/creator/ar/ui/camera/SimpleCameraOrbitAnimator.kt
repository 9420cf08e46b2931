/*
 * Animates a camera between two look-at poses by orbiting around the target instead of moving in a
 * straight line. start() turns each camera/target pair into a distance, an elevation and an
 * azimuth, then a ValueAnimator feeds an eased 0..1 ratio to calculateAnimateValues. That method
 * blends the angles and the distance and slides the target along the line from targetFrom to
 * targetTo. Callers poll getLookAt for the pose, which holds zero vectors until the first update.
 */
package com.zoho.creator.ar.ui.camera

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

import androidx.core.view.animation.PathInterpolatorCompat

import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.normalize

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class SimpleCameraOrbitAnimator(private val cameraFrom: Float3, private val cameraTo: Float3, private val targetFrom: Float3, private val targetTo: Float3) {

    private lateinit var startOrbit: Orbit
    private lateinit var endOrbit: Orbit
    /**
     * Length and unit direction of the target's travel. The direction is the zero vector when the
     * target doesn't move, which keeps the offset at zero without normalizing a zero vector.
     */
    private var targetDistance = 0.0f
    private lateinit var targetDirection: Float3
    var duration: Long = 400
    var isRunning = false
        private set
    var animatorListener: Animator.AnimatorListener? = null

    private var eye: Float3 = Float3()
    private var target: Float3 = Float3()
    
    fun start() {
        val valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        valueAnimator.duration = duration
        // Cubic Bézier ease with control points (0.4, 0) and (0.22, 1): a slow start, a long soft
        // finish, and a ratio that stays within 0..1.
        val interpolator = PathInterpolatorCompat.create(0.4f, 0f, 0.22f, 1f)
        valueAnimator.interpolator = interpolator
        valueAnimator.addUpdateListener {
            calculateAnimateValues(it.animatedValue as Float)
        }
        valueAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                animatorListener?.onAnimationStart(animation)
                isRunning = true
            }

            override fun onAnimationEnd(animation: Animator) {
                animatorListener?.onAnimationEnd(animation)
                isRunning = false
            }

            // Reports the cancel, then runs the end handler above, so isRunning is cleared and
            // onAnimationEnd is forwarded too.
            override fun onAnimationCancel(animation: Animator) {
                animatorListener?.onAnimationCancel(animation)
                onAnimationEnd(animation)
            }
        })
        // Must run before valueAnimator.start(), because the update listener reads the lateinit
        // orbit fields that this fills.
        calculateStartAndEnd()
        valueAnimator.start()
    }

    /**
     * Places the eye on a sphere around the moving target at the blended angles, then recomputes
     * target as the eye minus that same offset, which lands back on animationTarget. For example,
     * at ratio 0.5 with theta going from 0 to π/2, phi 0 and distance going from 4 to 2, the
     * direction is (0.707, 0, 0.707) and the eye sits 3 units from the target.
     */
    private fun calculateAnimateValues(ratio: Float) {
        val theta = startOrbit.theta + (endOrbit.theta - (startOrbit.theta)) * ratio
        val phi = startOrbit.phi + (endOrbit.phi - (startOrbit.phi)) * ratio
        val x = sin(theta) * cos(phi)
        val y = sin(phi)
        val z = cos(theta) * cos(phi)
        val distance = abs(startOrbit.distance) + (abs(endOrbit.distance) - abs(startOrbit.distance)) * ratio
        val currentTargetDistance = targetDistance * ratio
        val targetOffSet = Float3(targetDirection.x * currentTargetDistance, targetDirection.y * currentTargetDistance, targetDirection.z * currentTargetDistance)
        val animationTarget = Float3(targetFrom.x + targetOffSet.x, targetFrom.y + targetOffSet.y, targetFrom.z + targetOffSet.z)
        val spherical = Float3(x, y, z)
        val eyeSpherical = Float3(spherical.x * distance, spherical.y * distance, spherical.z * distance)
        eye = Float3(animationTarget.x + eyeSpherical.x, animationTarget.y + eyeSpherical.y, animationTarget.z + eyeSpherical.z)
        val targetSpherical = Float3(x, y, z)
        val negativeDistance = -distance
        val targetFromEye = Float3(targetSpherical.x * negativeDistance, targetSpherical.y * negativeDistance, targetSpherical.z * negativeDistance)
        target = Float3(eye.x + targetFromEye.x, eye.y + targetFromEye.y, eye.z + targetFromEye.z)
    }

    private fun calculateStartAndEnd() {
        startOrbit = getOrbitData(cameraFrom, targetFrom)
        endOrbit = getOrbitData(cameraTo, targetTo)

        val difference = Float3(targetTo.x - targetFrom.x, targetTo.y - targetFrom.y, targetTo.z - targetFrom.z)
        targetDistance = sqrt((difference.x * difference.x + difference.y * difference.y + difference.z * difference.z).toDouble()).toFloat()
        targetDirection = if (targetDistance > 0f) normalize(difference) else Float3(0.0f, 0.0f, 0.0f)
        // Both thetas lie in (0, 2π]. If they differ by more than π, adding 2π to the smaller one
        // makes the blend take the short arc. For example, with 0.2 and 6.0 the start becomes
        // about 6.48, so theta sweeps −0.48 instead of +5.8.
        if (abs(endOrbit.theta - (startOrbit.theta)) > PI) {
            if (endOrbit.theta > (startOrbit.theta)) {
                startOrbit.theta += (PI * 2.0).toFloat()
            } else {
                endOrbit.theta += (PI * 2.0).toFloat()
            }
        }
    }

    /**
     * Gives the camera relative to the target as a distance, phi = asin(y) in [−π/2, π/2], and
     * theta, matching the x = sin θ cos φ and z = cos θ cos φ used when animating.
     */
    private fun getOrbitData(camera: Float3, target: Float3): Orbit {
        val orbitF = Orbit()
        val direction = Float3(camera.x - target.x, camera.y - target.y, camera.z - target.z)

        val numerator = direction.x * direction.x + direction.y * direction.y + direction.z * direction.z
        orbitF.distance = sqrt(numerator.toDouble()).toFloat()
        val normalizeDirection = normalize(direction)
        orbitF.phi = asin(normalizeDirection.y)
        // atan2 of the negated components plus π equals atan2(x, z) moved into (0, 2π]. For
        // direction (1, 0, 0), atan2(−1, −0) is −π/2, adding π gives π/2, and sin(π/2) = 1
        // restores x.
        orbitF.theta = atan2(-normalizeDirection.x, -normalizeDirection.z) + PI.toFloat()
        return orbitF
    }

    fun getLookAt(): Pair<Float3, Float3> {
        return eye to target
    }
}
