/*
 * Builds a Material 3 colour scheme from the ElmevioColors palette and supplies it through a
 * composable theme wrapper. Screens wrapped in ElmevioTaskTheme read these colours through
 * MaterialTheme roles, while ElmevioAccent serves code that needs the accent outside those roles.
 */
package ru.elmevio.task.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Same value as ElmevioColors.Accent, exposed for use outside MaterialTheme roles.
 */
val ElmevioAccent = ElmevioColors.Accent

/**
 * Every surface, container and surface-tint role is set to Background, so Material tonal elevation
 * lays Background over Background and surfaces show no tint; the accent doubles as primary and
 * secondary, and tertiary uses Success.
 */
private val LightColors = lightColorScheme(
    primary = ElmevioColors.Accent,
    onPrimary = ElmevioColors.Background,
    primaryContainer = ElmevioColors.Accent,
    onPrimaryContainer = ElmevioColors.Text,
    inversePrimary = ElmevioColors.Accent,
    secondary = ElmevioColors.Accent,
    onSecondary = ElmevioColors.Background,
    secondaryContainer = ElmevioColors.Background,
    onSecondaryContainer = ElmevioColors.Text,
    tertiary = ElmevioColors.Success,
    onTertiary = ElmevioColors.Text,
    tertiaryContainer = ElmevioColors.Background,
    onTertiaryContainer = ElmevioColors.Text,
    background = ElmevioColors.Background,
    onBackground = ElmevioColors.Text,
    surface = ElmevioColors.Background,
    onSurface = ElmevioColors.Text,
    surfaceVariant = ElmevioColors.Background,
    onSurfaceVariant = ElmevioColors.Secondary,
    surfaceTint = ElmevioColors.Background,
    inverseSurface = ElmevioColors.Heading,
    inverseOnSurface = ElmevioColors.Background,
    error = ElmevioColors.Error,
    onError = ElmevioColors.Text,
    errorContainer = ElmevioColors.Background,
    onErrorContainer = ElmevioColors.Error,
    outline = ElmevioColors.Secondary,
    outlineVariant = ElmevioColors.Disabled,
    scrim = ElmevioColors.Heading,
    surfaceBright = ElmevioColors.Background,
    surfaceDim = ElmevioColors.Background,
    surfaceContainer = ElmevioColors.Background,
    surfaceContainerHigh = ElmevioColors.Background,
    surfaceContainerHighest = ElmevioColors.Background,
    surfaceContainerLow = ElmevioColors.Background,
    surfaceContainerLowest = ElmevioColors.Background,
)

/**
 * Always applies the light scheme; typography and shapes are left to MaterialTheme's defaults.
 */
@Composable
fun ElmevioTaskTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
