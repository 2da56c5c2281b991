/*
 * Places a usage widget through Robolectric's shadow AppWidgetManager and checks that its drawn
 * image changes as the repository refreshes an Ollama account. The account is refreshed against a
 * local UsageServer. The test also checks that option changes resize the bitmap and that placing
 * the widget enqueues the periodic refresh work. Http is pointed at the server through a system
 * property, and the repository singleton is forgotten in init and after each test so no state
 * carries over. Images are compared by their pixels with Bitmap.sameAs.
 */
package org.galvivio.nowdex.widget

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.ImageView
import kotlinx.coroutines.Job
import org.galvivio.nowdex.forgetRepository
import org.galvivio.nowdex.settle
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.UsageRepository
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.stubs.Meter
import org.galvivio.nowdex.stubs.OllamaStandIn
import org.galvivio.nowdex.stubs.UsageServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A widget placed through the launcher's shadow, redrawn as the repository refreshes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UsageWidgetProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = UsageServer().start()
    private val ollama = OllamaStandIn(server).apply { accounts[KEY] = OllamaStandIn.Account(session = Meter(100.0, 20.0)) }

    init {
        System.setProperty(Http.REDIRECT, server.url)
        forgetRepository()
    }

    @After
    fun stop() {
        server.close()
        System.clearProperty(Http.REDIRECT)
        forgetRepository()
    }

    @Test
    fun placedWidgetShowsTheAccountAndFollowsRefreshesAndSizes() {
        val manager = AppWidgetManager.getInstance(context)
        val launcher = shadowOf(manager)
        val id = launcher.createWidget(UsageWidgetProvider::class.java, R.layout.widget_usage)
        // This is the image before any account exists, kept as the baseline for the first
        // comparison.
        val unset = launcher.shown(id)

        val repository = UsageRepository.get(context)
        // The account is saved with an empty snapshot and only KEY as its credentials. Each
        // refresh is settled before the image is read.
        val account = repository.save(Provider.Ollama, Fetched(UsageSnapshot(), Credentials(KEY)), null)
        repository.refresh(account.id).settle()
        val connected = launcher.shown(id)
        assertFalse(connected.sameAs(unset))

        // Spending 40 more moves the session meter from 20 to 60 of 100, so the next refresh must
        // draw a different image.
        ollama.spend(KEY, 40.0)
        repository.refresh(account.id).settle()
        assertFalse(launcher.shown(id).sameAs(connected))

        manager.updateAppWidgetOptions(
            id,
            Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160)
            },
        )
        val density = context.resources.displayMetrics.density
        // The pixel size is the option's dp value times the display density. For example, 320 dp
        // at density 2.0 gives 640 px. Width follows the min-width option and height follows the
        // max-height option.
        assertEquals((320 * density).toInt(), launcher.shown(id).width)
        assertEquals((160 * density).toInt(), launcher.shown(id).height)

        // Placing it scheduled the periodic refresh.
        val work = UsageRefreshWorker.workManager(context).getWorkInfosForUniqueWork(UsageRefreshWorker.NAME).get()
        assertEquals(1, work.size)
    }

    /** The light image the launcher shows for [id]. */
    private fun org.robolectric.shadows.ShadowAppWidgetManager.shown(id: Int): Bitmap =
        (getViewFor(id).findViewById<ImageView>(R.id.widget_light)!!.drawable as BitmapDrawable).bitmap

    private companion object {
        const val KEY = "ol-widget-key"
    }
}
