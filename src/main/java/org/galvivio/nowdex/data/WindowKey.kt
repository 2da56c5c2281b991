package org.galvivio.nowdex.data

import android.content.res.Resources

/**
 * Stable key for a [UsageWindow]. Built from the label's resource entry name + args
 * or the literal text, never the resolved string, so it doesn't change with the locale.
 */
fun windowKey(window: UsageWindow, resources: Resources): String = window.label.key(resources)

/** [windowKey] in extension form. */
@JvmName("windowKeyOf")
fun UsageWindow.windowKey(resources: Resources): String = windowKey(this, resources)

/**
 * The resource entry name is used instead of the translated text so that keys stay the same when
 * the locale changes.
 */
private fun Label.key(resources: Resources): String = when (this) {
    is Label.Text -> "text:$text"
    is Label.Res -> buildList {
        add(resources.getResourceEntryName(id))
        // Nested labels are keyed recursively, and other args use toString. For example, the parts
        // name, 3 and "text:x" join as "name|3|text:x".
        args.forEach { add(if (it is Label) it.key(resources) else it.toString()) }
    }.joinToString("|")
}
