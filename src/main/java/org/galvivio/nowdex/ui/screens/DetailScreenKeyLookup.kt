/*
 * Turns a per-item key function into the index-based key form lazy lists take, reading items at
 * that index.
 */
package org.galvivio.nowdex.ui.screens

/** Explicit stable key for [androidx.compose.foundation.lazy.LazyListScope.items] rows. */
class DetailScreenKeyLookup<Identity : Any>(
    private val key: (Identity) -> Any,
    private val items: List<Identity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
