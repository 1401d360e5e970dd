/*
 * Fades a logo alpha animatable to fully opaque over a fixed 680 ms tween with default easing.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateLogoAlpha(logoAlpha: Animatable<Float, AnimationVector1D>) {
    logoAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 680,
        ),
    )
}
