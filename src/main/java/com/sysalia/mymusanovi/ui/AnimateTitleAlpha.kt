/*
 * Fades a title alpha animatable to opaque after a 260 ms pause, with an eased 620 ms tween.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateTitleAlpha(titleAlpha: Animatable<Float, AnimationVector1D>) {
    // The pause comes first, so full opacity arrives about 880 ms after the call (260 + 620).
    delay(260)
    titleAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 620,
            easing = FastOutSlowInEasing,
        ),
    )
}
