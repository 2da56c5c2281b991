/*
 * Maps a list index to a key by applying key to the item at that index.
 */
package org.galvivio.nowdex.ui.screens

internal class ItemsDefaultKeyLambda(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (index: Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
