package org.galvivio.nowdex.ui.tokens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration

@Composable
fun rememberTokensFormat(): TokensFormat {
    val locale = LocalConfiguration.current.locales[0]
    // A new formatter is built only when the primary locale changes.
    return remember(locale) { TokensFormat(locale) }
}
