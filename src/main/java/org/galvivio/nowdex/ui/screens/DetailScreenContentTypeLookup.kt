/*
 * Adapts a per-item content-type function to the index-based form lazy lists take, by looking up
 * each index in items.
 */
package org.galvivio.nowdex.ui.screens

/** [androidx.compose.foundation.lazy.LazyListScope.items] content-type mapper for forecast rows. */
class DetailScreenContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
