/*
 * Adapts an item-based content type function to index-based lookup.
 */
package org.galvivio.nowdex.ui.tokens

/** See [DaySheetContentTypeLookup]. */
class ModelsSheetContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
