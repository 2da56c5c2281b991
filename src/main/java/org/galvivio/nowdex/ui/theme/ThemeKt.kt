package org.galvivio.nowdex.ui.theme

import android.content.Context
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.j0
import androidx.compose.material3.n0
import androidx.compose.material3.s
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

@Composable
fun NowdexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {

    val colors = when {
        // Wallpaper-based colors are used only on API 31 (S) and up. Older devices, or
        // dynamicColor = false, fall back to the static schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // LocalContext is read only inside this branch, so static schemes never touch it.
            val context = LocalContext.current
            if (darkTheme) s.a(context) else s.b(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }

    // A fresh default Spacing is provided on each composition, replacing any outer value.
    CompositionLocalProvider(LocalSpacing provides Spacing()) {
        j0.a(
            colorScheme = colors,
            motionScheme = n0.a_3.a(),
            shapes = Shapes,
            typography = Typography,
            content = content
        )
    }
}
