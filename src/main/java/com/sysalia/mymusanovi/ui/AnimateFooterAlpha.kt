/*
 * Fades a footer alpha animatable to opaque after a 460 ms pause, using the same eased 620 ms
 * tween.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateFooterAlpha(footerAlpha: Animatable<Float, AnimationVector1D>) {
    // Full opacity arrives about 1080 ms after the call (460 + 620).
    delay(460)
    footerAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 620,
            easing = FastOutSlowInEasing,
        ),
    )
}
