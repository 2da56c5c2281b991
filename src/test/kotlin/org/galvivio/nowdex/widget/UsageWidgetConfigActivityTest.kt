/*
 * Drives the widget configuration activity through its Compose UI under Robolectric, then checks
 * what it returns and what it stores. The first case binds a widget id in the shadow
 * AppWidgetManager and launches with that id. It picks the dark theme and a 60-minute refresh,
 * taps done, then checks the result intent and the saved WidgetConfig. The second case launches
 * with no widget id and expects a cancelled result.
 */
package org.galvivio.nowdex.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.galvivio.nowdex.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsageWidgetConfigActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun doneKeepsTheChoiceAndHandsBackTheWidget() {
        val manager = AppWidgetManager.getInstance(context)
        // ID is bound to the provider in the shadow manager before launch, so the activity starts
        // for a placed widget.
        shadowOf(manager).bindAppWidgetId(ID, ComponentName(context, UsageWidgetProvider::class.java))
        val intent = Intent(context, UsageWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)
        ActivityScenario.launchActivityForResult<UsageWidgetConfigActivity>(intent).use { scenario ->
            compose.onNodeWithText(context.getString(R.string.theme_dark)).performClick()
            // The refresh and done entries are scrolled into view before the click, because the
            // options list can run past the visible area.
            compose.onNodeWithText(context.getString(R.string.widget_refresh_minutes, 60)).performScrollTo().performClick()
            compose.onNodeWithText(context.getString(R.string.done)).performScrollTo().performClick()

            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            // The result must carry the same widget id back; 0 is only the fallback when the extra
            // is missing.
            assertEquals(ID, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        }
        // These are checked after the scenario has closed. The scheme is read per widget id, while
        // the refresh interval is read without an id.
        assertEquals(WidgetScheme.Dark, WidgetConfig.read(context, ID).scheme)
        assertEquals(60L, WidgetConfig.refreshMinutes(context))
    }

    @Test
    fun withoutAWidgetItCancels() {
        ActivityScenario.launchActivityForResult<UsageWidgetConfigActivity>(Intent(context, UsageWidgetConfigActivity::class.java)).use {
            assertEquals(Activity.RESULT_CANCELED, it.result.resultCode)
        }
    }

    private companion object {
        const val ID = 7
    }
}
