package org.galvivio.nowdex.data

import java.util.Locale

/**
 * Languages the app can be shown in. [System] follows the device language.
 *
 * [tag] is `null` only for [System].
 */
enum class AppLanguage(val tag: String?, val nativeName: String?) {
    /**
     * The stored tag is null for this entry, so fromTag(null) and any unmatched tag both resolve
     * here.
     */
    System(tag = null, nativeName = null),
    English("en", "English"),
    SimplifiedChinese("zh-CN", "\u7b80\u4f53\u4e2d\u6587"),
    TraditionalChineseTaiwan("zh-TW", "\u7e41\u9ad4\u4e2d\u6587\uff08\u53f0\u7063\uff09"),
    TraditionalChineseHongKong("zh-HK", "\u7e41\u9ad4\u4e2d\u6587\uff08\u9999\u6e2f\uff09"),
    Japanese("ja", "\u65e5\u672c\u8a9e"),
    Korean("ko", "\ud55c\uad6d\uc5b4"),
    German("de", "Deutsch"),
    French("fr", "Fran\u00e7ais"),
    Spanish("es", "Espa\u00f1ol"),
    PortugueseBrazil("pt-BR", "Portugu\u00eas (Brasil)"),
    Indonesian("id", "Bahasa Indonesia"),
    Vietnamese("vi", "Ti\u1ebfng Vi\u1ec7t"),
    ;

    companion object {
        /** The language for a stored [tag], or [System] when there is none. */
        fun fromTag(tag: String?): AppLanguage {
            if (tag == null) return System
            val preferred = Locale.forLanguageTag(tag)
            // System is left out so the non-null assertions below always hold.
            val languages = entries.filter { it.tag != null }
            // An exact tag match wins first, ignoring case, so "ZH-tw" still picks
            // TraditionalChineseTaiwan before the looser checks below.
            return languages.firstOrNull { it.tag.equals(tag, ignoreCase = true) }
                // A tag with extra subtags (e.g. zh-Hans-CN) still matches on language and region,
                // and failing that on language alone.
                ?: languages.firstOrNull {
                    val shipped = Locale.forLanguageTag(it.tag!!)
                    shipped.language == preferred.language && shipped.country == preferred.country
                }
                ?: languages.firstOrNull { Locale.forLanguageTag(it.tag!!).language == preferred.language }
                ?: System
        }
    }
}
