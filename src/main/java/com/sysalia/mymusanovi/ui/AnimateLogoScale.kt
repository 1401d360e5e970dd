/*
 * Springs a logo scale animatable to 1f and suspends until the spring settles.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateLogoScale(logoScale: Animatable<Float, AnimationVector1D>) {
    // A damping ratio under 1 lets the scale overshoot 1 briefly before settling.
    logoScale.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.72f,
            stiffness = 400f,
        ),
    )
}
