/*
 * Wraps content in a Material 3 theme, choosing the dark or light color scheme from a flag that
 * defaults to the system dark-mode setting.
 */
package app.phosphor.atc.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only primary, background and surface are set here; every other color role keeps the Material
 * default for its scheme.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF1F2937), background = Color(0xFFF5F3EE), surface = Color(0xFFFFFFFF),
)
private val Dark = darkColorScheme(
    primary = Color(0xFFE5E7EB), background = Color(0xFF111418), surface = Color(0xFF1A1E24),
)

@Composable
fun AppTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (dark) Dark else Light, content = content)
}
