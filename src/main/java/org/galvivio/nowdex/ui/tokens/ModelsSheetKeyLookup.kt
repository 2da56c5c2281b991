/*
 * Adapts an item-based key function to index-based lookup over the given list.
 */
package org.galvivio.nowdex.ui.tokens

/** See [DaySheetKeyLookup]. */
class ModelsSheetKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
