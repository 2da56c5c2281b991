/*
 * Checks how AppLanguage.fromTag turns a language tag into an entry: case is ignored, and an exact
 * or region match wins. A bare language falls back to one of its regional entries, and null or an
 * unsupported language gives System.
 */
package org.galvivio.nowdex.data

import org.junit.Assert.assertEquals
import org.junit.Test

class AppLanguageTest {
    @Test
    fun fromTagMatchesExactThenRegionThenLanguage() {
        assertEquals(AppLanguage.System, AppLanguage.fromTag(null))
        assertEquals(AppLanguage.TraditionalChineseTaiwan, AppLanguage.fromTag("ZH-tw"))
        assertEquals(AppLanguage.TraditionalChineseHongKong, AppLanguage.fromTag("zh-Hant-HK"))
        assertEquals(AppLanguage.PortugueseBrazil, AppLanguage.fromTag("pt"))
        assertEquals(AppLanguage.German, AppLanguage.fromTag("de-AT"))
        assertEquals(AppLanguage.System, AppLanguage.fromTag("fi"))
    }
}
