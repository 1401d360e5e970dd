/*
 * Builds the app's single light Material 3 theme from a fixed palette, two font families loaded
 * from bundled font resources, a typography set and a colour scheme. The composable wrapper passes
 * these to MaterialTheme, so content inside it reads them through MaterialTheme.colorScheme and
 * MaterialTheme.typography.
 */
package com.sysalia.mymusanovi.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.sysalia.mymusanovi.R

/**
 * Each value is ARGB hex with alpha FF, so every colour is fully opaque.
 */
val Navy = Color(0xFF112344)
val Teal = Color(0xFF256C72)
val TealDark = Color(0xFF184E53)
val Ink = Color(0xFF3C4049)
val Mist = Color(0xFFF3F7F8)
val Line = Color(0xFFE2E8EA)
val Gold = Color(0xFFB8860B)
val Danger = Color(0xFF9B2335)
val Success = Color(0xFF1F7A4D)

/** Secondary text: the ink colour, softened. */
val Muted = Ink.copy(alpha = 0.72f)

/** Bottom-bar colours: selected item, its indicator, and unselected items. */
val BrandBlue = Navy
val BrandBlueSoft = Color(0xFFE6EAF3)
val Slate = Ink

/**
 * Only SemiBold and Bold faces are registered here, so styles using this family should request one
 * of those two weights.
 */
private val Heading = FontFamily(
    Font(R.font.montserrat_semibold, FontWeight.SemiBold),
    Font(R.font.montserrat_bold, FontWeight.Bold),
)

private val Body = FontFamily(
    Font(R.font.lato_regular, FontWeight.Normal),
    Font(R.font.lato_bold, FontWeight.Bold),
)

/** Serif family of the bottom-bar labels. */
val fraunces = FontFamily(Font(R.font.fraunces, FontWeight.Normal))

/**
 * Slots not set here keep the Material 3 defaults, not these fonts. Several title, headline and
 * body slots share one size, so choosing between them changes nothing visible.
 */
private val AppTypography = Typography(
    displaySmall = TextStyle(fontFamily = Heading, fontWeight = FontWeight.Bold, fontSize = 32.sp, lineHeight = 38.sp, color = Navy),
    headlineMedium = TextStyle(fontFamily = Heading, fontWeight = FontWeight.Bold, fontSize = 26.sp, lineHeight = 32.sp, color = Navy),
    titleLarge = TextStyle(fontFamily = Heading, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp, color = Navy),
    titleMedium = TextStyle(fontFamily = Heading, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp, color = Navy),
    titleSmall = TextStyle(fontFamily = Heading, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp, color = Navy),
    headlineSmall = TextStyle(fontFamily = Heading, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp, color = Navy),
    bodyLarge = TextStyle(fontFamily = Body, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 22.sp, color = Ink),
    bodyMedium = TextStyle(fontFamily = Body, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 22.sp, color = Ink),
    bodySmall = TextStyle(fontFamily = Body, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 22.sp, color = Ink),
    labelLarge = TextStyle(fontFamily = Heading, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 22.sp),
)

/**
 * Roles not listed, such as tertiary or onSecondaryContainer, keep the lightColorScheme defaults.
 */
private val Colors: ColorScheme = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7EDEF),
    onPrimaryContainer = TealDark,
    secondary = Navy,
    onSecondary = Color.White,
    secondaryContainer = BrandBlueSoft,
    background = Mist,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Navy,
    surfaceVariant = Color(0xFFE7EEEF),
    outline = Line,
    error = Danger,
    onError = Color.White,
)

@Composable
fun MyMusanoviTheme(content: @Composable () -> Unit) {
    // The same light scheme is passed every time, whatever the system dark-mode setting.
    MaterialTheme(colorScheme = Colors, typography = AppTypography, content = content)
}
