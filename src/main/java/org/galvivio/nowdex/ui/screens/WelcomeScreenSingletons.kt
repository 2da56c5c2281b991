/*
 * Holds fixed composable lambdas for the welcome screen: a demo button label and two hero previews
 * filled with fixed sample values, one showing a DeepSeek balance and one showing two Codex usage
 * meters. Keeping them as fields of an object means each lambda is created once and the same
 * instance is passed on every recomposition.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.ui.AmountText
import org.galvivio.nowdex.ui.UsageMeter
import org.galvivio.nowdex.ui.formatMoney
import org.galvivio.nowdex.ui.theme.spacing
import java.math.BigDecimal

internal object WelcomeScreenSingletons {
    /**
     * The RowScope receiver means this label can only be passed where a Row-scoped content slot is
     * expected.
     */
    @JvmField
    val exploreDemoLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.demo_explore)) }

    @JvmField
    val deepSeekHero: @Composable () -> Unit = @Composable {
        Column(
            modifier = Modifier.padding(MaterialTheme.spacing.xl),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            HeroCardHeader(Provider.DeepSeek)
            Text(
                stringResource(R.string.total_balance),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
            // The string constructor keeps the sample amount exact at 128.46, which then gets
            // formatted with the CNY currency code.
            AmountText(
                formatMoney(BigDecimal("128.46"), "CNY"),
                MaterialTheme.typography.headlineMedium
            )
        }
    }

    @JvmField
    val codexHero: @Composable () -> Unit = @Composable {
        Column(
            modifier = Modifier.padding(MaterialTheme.spacing.xl),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.l),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            HeroCardHeader(Provider.Codex)
            // The time is read once, so both meters are drawn against the same instant during this
            // composition.
            val now = System.currentTimeMillis()
            UsageMeter(UsageWindow(label(R.string.window_5_hour), 28.0), now)
            UsageMeter(UsageWindow(label(R.string.window_weekly), 61.0), now)
        }
    }
}
