/*
 * Draws one client's card body in the day sheet. It is built from the client's detail and a
 * formatter, and is invoked as a column-scoped composable lambda, for example as the TokensCard
 * content. It draws a header row, then one DayModelRow per model in list order.
 */
package org.galvivio.nowdex.ui.tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.galvivio.nowdex.data.tokens.DayClientDetail
import org.galvivio.nowdex.data.tokens.TokensClientName
import org.galvivio.nowdex.ui.theme.spacing

/**
 * Content of the card shown for one client in the day sheet: a header row with the client's
 * icon, name and token count / cost, followed by one row per model.
 */
internal class DaySheetClientCard(
    private val client: DayClientDetail,
    private val format: TokensFormat,
) : @Composable ColumnScope.() -> Unit {

    /**
     * The column receiver arrives as the first parameter, and this must run during composition.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ClientIcon(client.client, 28.dp)
            // Weight 1f gives the name all the width the icon and stats leave, which pushes the
            // stats to the row's end.
            Text(
                text = TokensClientName.displayName(client.client),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // Count and cost are joined by a middle dot, and both are formatted by the shared
            // format.
            Text(
                text = format.count(client.totalTokens) + " · " + format.cost(client.cost),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // With an empty model list, only the header row is drawn.
        client.models.forEach { model ->
            DayModelRow(model, client, format)
        }
    }
}
