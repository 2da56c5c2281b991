package org.galvivio.nowdex.ui.tokens

/** Maps an item index to the content type of the item at that index. */
class DaySheetContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; contentType receives the item, not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
