/*
 * Renders one lazy list row by index: the window and forecast pair at that position is
 * destructured and passed to a ForecastCard. The list's index callback drives it, so items must be
 * the same list the row count came from.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.galvivio.nowdex.data.UsageForecast
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.ui.ForecastCard
import org.galvivio.nowdex.ui.theme.spacing

/** [androidx.compose.foundation.lazy.LazyListScope.items] content block for [ForecastCard] rows. */
class DetailScreenForecastItem(
    private val items: List<Pair<UsageWindow, UsageForecast>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (win, f) = items[index]
        // Padding goes only on the bottom, so each card is separated from the next by s.
        ForecastCard(win, f, Modifier.padding(bottom = MaterialTheme.spacing.s))
    }
}
