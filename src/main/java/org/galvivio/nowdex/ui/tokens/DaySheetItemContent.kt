package org.galvivio.nowdex.ui.tokens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.galvivio.nowdex.data.tokens.DayClientDetail

/** Renders the day sheet's list item at the given index as a card for its client. */
class DaySheetItemContent(
    private val items: kotlin.collections.List<Any?>,
    private val format: TokensFormat,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a DayClientDetail; any other value, null included, makes the cast
        // throw.
        val client = items[index] as DayClientDetail
        // Each call builds fresh card content bound to this client and format.
        TokensCard(content = DaySheetClientCard(client, format))
    }
}
