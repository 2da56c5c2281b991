package org.galvivio.nowdex.ui.tokens

/** Default content type for the models sheet's list items: every item gets `null`. */
object ModelsSheetNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument: every item, null included, yields null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
