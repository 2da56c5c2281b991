package org.galvivio.nowdex.ui.screens

/** Default content type for lazy list items: always null. */
object DetailScreenNoContentType : (Any?) -> Nothing? {
    /**
     * Every row shares one null content type, so rows are not split into reuse groups.
     */
    override fun invoke(item: Any?): Nothing? = null
}
