package org.galvivio.nowdex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.ListItemShapes
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import org.galvivio.nowdex.data.Provider

/** Every provider that can be connected, one row each; a tap picks it. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ProviderList(onPick: (Provider) -> Unit, modifier: Modifier = Modifier) {
    // Rows follow the order of Provider.entries, so reordering the enum reorders the list.
    Column(modifier) {
        // Each row draws with the shapes SegmentedGroup passes in, so a row's place in the group
        // decides its shape.
        SegmentedGroup(
            Provider.entries.map<Provider, @Composable (ListItemShapes) -> Unit> { provider ->
                { shapes ->
                    SegmentedListItem(
                        onClick = { onPick(provider) },
                        shapes = shapes,
                        leadingContent = { ProviderMark(provider, ProviderMarkSize.medium) },
                        trailingContent = { UsageViewsSingletons.chevron(currentComposer, 0) },
                        colors = segmentedColors(),
                        content = { Text(provider.displayName) },
                    )
                }
            },
        )
    }
}
