package org.galvivio.nowdex.ui.tokens

/** Maps an item index to the key of the item at that index. */
class DaySheetKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; key receives the item, not the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
