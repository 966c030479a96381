/*
 * Builds the app's Material 3 theme from a dark and a light color scheme, small corner radii and a
 * typography with monospace headings and labels. FrondTheme picks one scheme from its flag, which
 * defaults to the system dark-mode setting, and wraps the content in MaterialTheme. It also
 * provides a focus-ring indication built from the chosen scheme's primary color. The schemes,
 * shapes and typography are private top-level values created once, so every call reuses the same
 * objects.
 */
package com.rm.frond.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Background and surface share one color, so plain surfaces do not stand out from the screen
 * behind them. Slots not listed here keep the darkColorScheme defaults.
 */
private val darkScheme = darkColorScheme(
    primary = Frond.leaf,
    onPrimary = Frond.ink,
    primaryContainer = Color(0xFF2C4A2E),
    onPrimaryContainer = Color(0xFFC9E8BE),
    inversePrimary = Frond.leafDeep,
    secondary = Frond.palmBlueLight,
    onSecondary = Color(0xFF13233F),
    secondaryContainer = Color(0xFF2A3A57),
    onSecondaryContainer = Color(0xFFD7E1F5),
    tertiary = Frond.lcd,
    onTertiary = Frond.ink,
    background = Color(0xFF151D17),
    onBackground = Frond.lcd,
    surface = Color(0xFF151D17),
    onSurface = Frond.lcd,
    surfaceVariant = Color(0xFF243127),
    surfaceContainer = Frond.ink,
    surfaceContainerHigh = Color(0xFF243127),
    surfaceContainerLow = Color(0xFF19221B),
    surfaceContainerLowest = Color(0xFF0F1611),
    surfaceContainerHighest = Color(0xFF2C3A2F),
    onSurfaceVariant = Color(0xFFB4BCB0),
    inverseSurface = Frond.lcd,
    inverseOnSurface = Frond.ink,
    outline = Color(0xFF526055),
    outlineVariant = Color(0xFF2F3D32),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
)

/**
 * Mirrors the dark scheme with the roles of Frond.ink and Frond.lcd swapped: ink is the main text
 * color and lcd appears only on tertiary and inverse surfaces. onError is not set, so it keeps the
 * lightColorScheme default.
 */
private val lightScheme = lightColorScheme(
    primary = Frond.leafDeep,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFC9E8BE),
    onPrimaryContainer = Frond.ink,
    inversePrimary = Frond.leaf,
    secondary = Frond.palmBlue,
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFD7E1F5),
    onSecondaryContainer = Color(0xFF13233F),
    tertiary = Frond.ink,
    onTertiary = Frond.lcd,
    background = Color(0xFFF1F3EC),
    onBackground = Frond.ink,
    surface = Color(0xFFF1F3EC),
    onSurface = Frond.ink,
    surfaceVariant = Color(0xFFDFE4D8),
    surfaceContainer = Color(0xFFE5E9DE),
    surfaceContainerHigh = Color(0xFFDFE4D8),
    surfaceContainerLow = Color(0xFFEBEEE5),
    surfaceContainerLowest = Color(0xFFFBFCF7),
    surfaceContainerHighest = Color(0xFFD8DED0),
    onSurfaceVariant = Color(0xFF475247),
    inverseSurface = Frond.ink,
    inverseOnSurface = Frond.lcd,
    outline = Color(0xFF737E72),
    outlineVariant = Color(0xFFC4CBBE),
    error = Color(0xFFBA1A1A),
)

/**
 * The radii run from 2 to 8 dp, which is well below the Material defaults. For example, a card
 * using medium gets 4 dp corners instead of 12.
 */
private val shapes = Shapes(
    extraSmall = RoundedCornerShape(2.dp),
    small = RoundedCornerShape(2.dp),
    medium = RoundedCornerShape(4.dp),
    large = RoundedCornerShape(6.dp),
    extraLarge = RoundedCornerShape(8.dp),
)

/**
 * Each copy keeps the base style's weight, line height and letter spacing. Body and display styles
 * keep the default font.
 */
private val typography: Typography = run {
    val base = Typography()
    val mono = FontFamily.Monospace
    base.copy(
        headlineSmall = base.headlineSmall.copy(fontFamily = mono, fontSize = 22.sp),
        titleLarge = base.titleLarge.copy(fontFamily = mono, fontSize = 21.sp),
        titleMedium = base.titleMedium.copy(fontFamily = mono),
        titleSmall = base.titleSmall.copy(fontFamily = mono),
        labelLarge = base.labelLarge.copy(fontFamily = mono),
    )
}

@Composable
fun FrondTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The same scheme is read again below, so the focus ring's color always matches the active
    // light or dark theme.
    val colors = if (dark) darkScheme else lightScheme
    MaterialTheme(
        colorScheme = colors,
        shapes = shapes,
        typography = typography,
    ) {
        // Replace the default indication with a focus ring in the primary color.
        CompositionLocalProvider(
            LocalIndication provides FocusRing(colors.primary),
            content = content,
        )
    }
}
