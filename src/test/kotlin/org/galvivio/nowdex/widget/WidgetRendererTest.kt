/*
 * Renders widget bitmaps directly with WidgetRenderer, from AccountState values built here or
 * taken from DemoData, and then inspects their pixels. Bars are found by searching for exact
 * provider tint colours, so a change to a tint moves or loses the measured run. The tolerances of
 * 1.5 px on the start and 2.5 px on the length absorb the edge pixels.
 */
package org.galvivio.nowdex.widget

import android.graphics.Bitmap
import android.graphics.Color
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Account
import org.galvivio.nowdex.data.AccountState
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.DemoData
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.UsageDisplay
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Each layout family drawn from real account states; the bars are found by the provider's tint. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetRendererTest {
    private val context = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()

    @Test
    fun smallMediumAndLargeDrawTheUsedShareInTheProviderTint() {
        val codex = state(Provider.Codex, UsageWindow(Label.Res(R.string.window_weekly), 40.0, now + DAY))
        // Width, height and the content inset of Small, Medium and Large.
        for ((size, inset) in listOf((170f to 170f) to 12f, (320f to 170f) to 16f, (320f to 360f) to 16f)) {
            val bitmap = render(size.first, size.second, codex)
            val (start, length) = bitmap.longestRun(CODEX)
            assertEquals("$size", inset.toDouble(), start.toDouble(), 1.5)
            // For Small this is (170 − 2·12) · 0.4 = 58.4 px; for Medium and Large it is (320 −
            // 32) · 0.4 = 115.2 px.
            assertEquals("$size", (size.first - 2 * inset) * 0.4, length.toDouble(), 2.5)
        }
    }

    @Test
    fun mediumColumnsAreCentredBelowTheHeaderWhateverTheirCount() {
        val barBottoms = (2..3).map { count ->
            val windows = List(count) { UsageWindow(Label.Res(R.string.window_weekly), 40.0, now + DAY) }
            val bitmap = render(320f, 170f, state(Provider.Codex, *windows.toTypedArray()))
            (0 until bitmap.height).last { y -> (0 until bitmap.width).any { bitmap.getPixel(it, y) == CODEX } }
        }
        // Side-by-side columns take the height of one, so their bars sit at one height in the lower half.
        assertEquals(barBottoms[0], barBottoms[1])
        // A value above 85 places the bars below the vertical midpoint of the 170 px widget.
        assertTrue("$barBottoms", barBottoms[0] > 85)
    }

    @Test
    fun severalAccountsDrawOneBarEach() {
        val bitmap = render(
            320f, 170f,
            state(Provider.Codex, UsageWindow(Label.Res(R.string.window_weekly), 40.0, now + DAY)),
            state(Provider.Cursor, UsageWindow(Label.Text("Included"), 70.0, now + DAY)),
        )
        for ((tint, used) in listOf(CODEX to 0.4, CURSOR to 0.7)) {
            val (start, length) = bitmap.longestRun(tint)
            assertEquals(16.0, start.toDouble(), 1.5)
            // 288 is 320 minus two 16 px insets, so Codex expects 115.2 px and Cursor 201.6 px,
            // each bar starting at x = 16.
            assertEquals(288 * used, length.toDouble(), 2.5)
        }
    }

    @Test
    fun aBalanceDrawsTheWalletWithItsGrantedCard() {
        val deepSeek = DemoData.accounts(now).single { it.account.provider == Provider.DeepSeek }
        val bitmap = render(170f, 170f, deepSeek)
        // The granted card shows above the second card, in its indigo.
        val card = bitmap.getPixel(85, 44)
        // The hex colour serves as the failure message. Blue exceeding red by more than 60 is
        // taken as the indigo card.
        assertTrue(Integer.toHexString(card), Color.blue(card) - Color.red(card) > 60)
        // The pocket below is leather grey.
        val pocket = bitmap.getPixel(20, 150)
        assertTrue(Integer.toHexString(pocket), Color.blue(pocket) - Color.red(pocket) < 20)
    }

    private fun state(provider: Provider, vararg windows: UsageWindow) =
        AccountState(Account("id-$provider", provider, Credentials("key")), UsageSnapshot(windows.toList()), now)

    private fun render(width: Float, height: Float, vararg states: AccountState): Bitmap {
        // Each state becomes an item through WidgetModel.item. UsageDisplay.Used makes the bars
        // show the used share that the tests assert.
        val entry = WidgetEntry(states.map { WidgetModel.item(context, it) }, UsageDisplay.Used, false, now)
        return WidgetRenderer.render(context, entry, false, width, height, 1f, 16f)
    }

    /** The longest run of exactly [color] in any row: its first x and its length. */
    private fun Bitmap.longestRun(color: Int): Pair<Int, Int> {
        // The result starts as (0, 0), so a colour that never appears gives a start of 0 and a
        // length of 0.
        var best = 0 to 0
        for (y in 0 until height) {
            var x = 0
            while (x < width) {
                if (getPixel(x, y) != color) { x++; continue }
                val start = x
                // The inner loop leaves x on the first pixel that does not match, so the outer
                // loop resumes after the run. Only a strictly longer run replaces best, so a tie
                // keeps the earlier run.
                while (x < width && getPixel(x, y) == color) x++
                if (x - start > best.second) best = start to x - start
            }
        }
        return best
    }

    private companion object {
        const val DAY = 86_400_000L
        const val CODEX = 0xFF339CFF.toInt()
        const val CURSOR = 0xFF6B5BFA.toInt()
    }
}
