package org.galvivio.nowdex.ui.tokens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.galvivio.nowdex.data.tokens.TokensProfile

/** Renders the models sheet's list item at the given index as a model row. */
class ModelsSheetItemContent(
    private val items: kotlin.collections.List<Any?>,
    private val peak: Double,
    private val format: TokensFormat,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a ModelTotal; any other value, null included, makes the cast throw.
        val model = items[index] as TokensProfile.ModelTotal
        // Every row receives the same peak and format, so all rows share one scale.
        ModelRow(model, peak, format)
    }
}
