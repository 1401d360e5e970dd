/*
 * Draws two full-screen white Compose screens: an animated launch screen and a static data-loading
 * screen. Both write white status and navigation bar colors with dark icons onto the host
 * Activity's window, so the system bars blend into the white background. In the launch screen, one
 * LaunchedEffect starts four Animatables in parallel. Their values are read inside graphicsLayer
 * blocks, and the logo's value is multiplied by an endless "breathe" scale. onFinished fires after
 * a fixed delay, not when the animations end.
 */
package com.sysalia.mymusanovi.ui

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.sysalia.mymusanovi.R
import com.sysalia.mymusanovi.ui.theme.Gold
import com.sysalia.mymusanovi.ui.theme.Mist
import com.sysalia.mymusanovi.ui.theme.Navy
import com.sysalia.mymusanovi.ui.theme.Teal
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Écran de démarrage Compose plein écran (blanc) : le logo, le titre et le pied de page
 * apparaissent en fondu, puis onFinished() est appelé.
 */
@Composable
fun LaunchScreen(
    onFinished: () -> Unit,
) {
    // The host view's context is cast to Activity below, so these screens must sit directly in an
    // Activity context or the cast throws.
    val view = LocalView.current

    // SideEffect runs after every successful composition, so the bar colors are written again on
    // each recomposition. A light appearance means dark icons, which keeps them readable on white.
    SideEffect {
        val window = (view.context as Activity).window
        val bg = android.graphics.Color.WHITE
        window.statusBarColor = bg
        window.navigationBarColor = bg
        val controller = WindowCompat.getInsetsController(window, view)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }

    // The logo starts at 78% size and fully transparent. remember keeps these Animatables across
    // recompositions so the entry animation is not restarted.
    val logoScale = remember { Animatable(0.78f) }
    val logoAlpha = remember { Animatable(0f) }
    val titleAlpha = remember { Animatable(0f) }
    val footerAlpha = remember { Animatable(0f) }

    // The value swings from 1 to 1.028 over 1600 ms and then back, so one full cycle is 3.2 s. The
    // cycle never stops while this screen is composed.
    val breathe by rememberInfiniteTransition(label = "logo")
        .animateFloat(
            initialValue = 1f,
            targetValue = 1.028f,
            animationSpec = infiniteRepeatable(
                animation = tween(1600, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "breathe",
        )

    // Keyed on Unit, so this runs once when the screen enters composition. If the screen leaves
    // earlier, the coroutine is cancelled and onFinished is never called.
    LaunchedEffect(Unit) {
        // Each launch starts a child coroutine without suspending, so all four animations and the
        // delay below begin at the same moment.
        launch {
            logoScale.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 520,
                    easing = FastOutSlowInEasing,
                ),
            )
        }
        launch {
            logoAlpha.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 420,
                    easing = FastOutSlowInEasing,
                ),
            )
        }
        // The title fades from 220 ms to 670 ms. The footer below fades from 400 ms to 800 ms. The
        // logo finishes by 520 ms, so the whole scene is static from 800 ms until the switch at
        // 1400 ms.
        launch {
            titleAlpha.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 450,
                    delayMillis = 220,
                    easing = FastOutSlowInEasing,
                ),
            )
        }
        launch {
            footerAlpha.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 400,
                    delayMillis = 400,
                    easing = FastOutSlowInEasing,
                ),
            )
        }
        // This delay is counted from the start of the effect, not from the end of the animations.
        // Changing any duration above does not move the moment onFinished is called.
        delay(1400L) // durée totale du splash Compose (~1,4 s) avant la bascule
        onFinished()
    }

    // Only the status bar inset is applied here. The footer adds the navigation bar inset itself,
    // so the centered group is offset only by the status bar.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.statusBars),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The animated values are read inside the graphicsLayer block, in the draw phase. Each
            // animation frame therefore updates the layer without recomposing the content.
            Box(
                modifier = Modifier.graphicsLayer {
                    // The entry scale is multiplied by the breathe scale. At the start the result
                    // is 0.78 × 1 = 0.78. After entry it varies between 1.0 and 1.028.
                    scaleX = logoScale.value * breathe
                    scaleY = logoScale.value * breathe
                    alpha = logoAlpha.value
                },
                contentAlignment = Alignment.Center,
            ) {
                // Cercle pastel (mist) derrière le logo.
                Box(
                    Modifier
                        .size(148.dp)
                        .clip(CircleShape)
                        .background(Mist),
                )
                // The image is declared after the circle, so it draws on top of it. At 108 dp wide
                // it leaves a ring of mist around it inside the 148 dp circle.
                Image(
                    painter = painterResource(R.drawable.musanovi_logo),
                    contentDescription = "MUSANOVI",
                    modifier = Modifier.width(108.dp),
                    contentScale = ContentScale.Fit,
                )
            }

            Spacer(Modifier.height(32.dp))

            Column(
                modifier = Modifier.graphicsLayer {
                    alpha = titleAlpha.value
                    // graphicsLayer translation is in pixels, not dp. At alpha 0 the title sits 18
                    // px lower, at alpha 0.5 it sits 9 px lower, and at full alpha it reaches its
                    // place, so it rises while fading in.
                    translationY = (1f - titleAlpha.value) * 18f
                },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "MUTUELLE DE SANTE NOTRE VIE",
                    color = Navy,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    letterSpacing = 1.1.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 26.sp,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(16.dp))
                // This is a centered ornament made of a teal line, a gold dot and another teal
                // line. It is 28 + 8 + 5 + 8 + 28 = 77 dp wide.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Box(
                        Modifier
                            .width(28.dp)
                            .height(1.5.dp)
                            .clip(RoundedCornerShape(1.dp))
                            .background(Teal),
                    )
                    Box(
                        Modifier
                            .padding(horizontal = 8.dp)
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(Gold),
                    )
                    Box(
                        Modifier
                            .width(28.dp)
                            .height(1.5.dp)
                            .clip(RoundedCornerShape(1.dp))
                            .background(Teal),
                    )
                }
            }
        }

        // Modifiers apply in order. The navigation bar inset comes first and then 36 dp of
        // padding, so the footer sits 36 dp above the navigation bar. graphicsLayer comes last and
        // changes only drawing, never layout.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(start = 28.dp, end = 28.dp, bottom = 36.dp)
                .graphicsLayer {
                    alpha = footerAlpha.value
                    // Same slide-up as the title, but over 10 px.
                    translationY = (1f - footerAlpha.value) * 10f
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A short, faint teal rule at 45% opacity above the slogan.
            Box(
                Modifier
                    .width(36.dp)
                    .height(1.dp)
                    .background(Teal.copy(alpha = 0.45f)),
            )
            Spacer(Modifier.height(12.dp))
            // widthIn caps the text at 240 dp, so on wide screens the slogan wraps rather than
            // stretching across. The 22 sp line height controls the spacing of the wrapped lines.
            Text(
                text = "VOTRE SANTE, NOTRE PRIORITE",
                color = Navy,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                letterSpacing = 1.2.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.widthIn(max = 240.dp),
            )
        }
    }
}

/** Shown while data is being loaded. */
@Composable
fun DataLoadingScreen() {
    // The bar setup is the same as in LaunchScreen, with the same Activity-context requirement.
    val view = LocalView.current
    SideEffect {
        val window = (view.context as Activity).window
        val bg = android.graphics.Color.WHITE
        window.statusBarColor = bg
        window.navigationBarColor = bg
        val controller = WindowCompat.getInsetsController(window, view)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }

    // Both system bar insets are applied, so the content is centered in the area between the bars.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.musanovi_logo_mark),
                contentDescription = "MUSANOVI",
                modifier = Modifier.size(64.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(18.dp))
            // No progress value is passed, so the indicator is indeterminate and spins until this
            // screen is removed.
            CircularProgressIndicator(color = Teal)
            Spacer(Modifier.height(14.dp))
            Text(
                "Chargement des données…",
                color = Navy,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
