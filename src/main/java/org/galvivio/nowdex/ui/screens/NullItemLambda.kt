package org.galvivio.nowdex.ui.screens

/**
 * Default content type for lazy list items: null for every item.
 */
internal object NullItemLambda : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all rows under one shared content type, so any row's
     * composition can be reused for any other.
     */
    override fun invoke(item: Any?): Nothing? = null
}
