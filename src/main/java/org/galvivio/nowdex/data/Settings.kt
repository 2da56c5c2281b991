package org.galvivio.nowdex.data

import android.content.Context

/** The app's settings. Changed through a transform and kept in the `settings` preferences. */
data class Settings(
    val demoMode: Boolean = false,
    val shakeToReport: Boolean = true,
    val language: AppLanguage = AppLanguage.System,
    val usageDisplay: UsageDisplay = UsageDisplay.Left,
    val dynamicColor: Boolean = true,
) {
    fun save(context: Context) {
        prefs(context).edit()
            .putBoolean(DEMO_MODE, demoMode)
            .putBoolean(SHAKE_TO_REPORT, shakeToReport)
            .putString(LANGUAGE, language.tag)
            .putString(USAGE_DISPLAY, usageDisplay.name)
            .putBoolean(DYNAMIC_COLOR, dynamicColor)
            .apply()
    }

    companion object {
        private const val DEMO_MODE = "demoMode"
        private const val SHAKE_TO_REPORT = "shakeToReport"
        private const val LANGUAGE = "language"
        private const val USAGE_DISPLAY = "usageDisplay"
        private const val DYNAMIC_COLOR = "dynamicColor"

        /** The stored settings; a value never stored keeps its default. */
        fun load(context: Context): Settings {
            val prefs = prefs(context)
            val defaults = Settings()
            return Settings(
                demoMode = prefs.getBoolean(DEMO_MODE, defaults.demoMode),
                shakeToReport = prefs.getBoolean(SHAKE_TO_REPORT, defaults.shakeToReport),
                language = AppLanguage.fromTag(prefs.getString(LANGUAGE, null)),
                usageDisplay = UsageDisplay.entries.firstOrNull { it.name == prefs.getString(USAGE_DISPLAY, null) }
                    ?: defaults.usageDisplay,
                dynamicColor = prefs.getBoolean(DYNAMIC_COLOR, defaults.dynamicColor),
            )
        }

        private fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }
}
