package org.galvivio.nowdex.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import kotlin.math.sqrt
import org.galvivio.nowdex.data.AccountState
import org.galvivio.nowdex.data.FeedbackContext
import org.galvivio.nowdex.data.UsageDisplay

/** Whether usage shows the share left or used; provided from the settings. */
val LocalUsageDisplay = compositionLocalOf { UsageDisplay.Left }

object IconSizes {
    val small = 18.dp
    val medium = 24.dp
}

object ProviderMarkSize {
    val small = 36.dp
    val medium = 44.dp
    val large = 56.dp
    val extraLarge = 72.dp
}

enum class Tone { Critical, Warning, Info }

/** A failure as one line: its tone, title and detail ("" when there is none). */
data class FailureLine(val tone: Tone, val title: String, val detail: String)

/** The stored error of the account's failure as a message, or null without one. */
@Composable
fun AccountState.errorText(): String? = failure?.error?.message(
    account.serviceName,
    account.provider.keyKind,
    account.provider.regions.isNotEmpty(),
)

/** The feedback composer's state: the report being written and its editable response. */
class FeedbackModel : ViewModel() {
    var composing by mutableStateOf<FeedbackContext?>(null)
    var response by mutableStateOf("")
}

/** Calls [onShake] when the device is shaken hard, at most once a second. */
class ShakeDetector(private val onShake: () -> Unit) : SensorEventListener {
    /**
     * Null until the first shake, so the first hard shake always fires.
     */
    private var lastShake: Long? = null

    override fun onSensorChanged(event: SensorEvent) {
        // Needs three values, one per axis, as an accelerometer reports; fewer would throw.
        val (x, y, z) = event.values
        // Acceleration in g: a device at rest reads about 1. Example: (0, 0, 26.5) gives 26.5 /
        // 9.81 ≈ 2.7, just at the threshold.
        val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        if (g < SHAKE_G) return
        val now = SystemClock.elapsedRealtime()
        // Shakes within a second of the last one are dropped. elapsedRealtime does not jump when
        // the wall clock is changed.
        if (lastShake?.let { now - it < SHAKE_GAP_MS } == true) return
        lastShake = now
        onShake()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private companion object {
        const val SHAKE_G = 2.7f
        const val SHAKE_GAP_MS = 1_000L
    }
}

@Composable
internal fun RowScope.updateButtonLabel() = UpdatesSingletons.updateNowLabel(this, currentComposer, 0)

@Composable
internal fun RowScope.laterButtonLabel() = UpdatesSingletons.laterLabel(this, currentComposer, 0)

@Composable
internal fun updatePromptTitle() = UpdatesSingletons.title(currentComposer, 0)
