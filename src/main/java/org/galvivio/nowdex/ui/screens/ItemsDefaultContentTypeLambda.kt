/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package org.galvivio.nowdex.ui.screens

internal class ItemsDefaultContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
