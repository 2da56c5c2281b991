package org.galvivio.nowdex.data

import android.content.res.Resources

/** [windowKey] in extension form. */
fun UsageWindow.windowKey(resources: Resources): String = windowKey(this, resources)
