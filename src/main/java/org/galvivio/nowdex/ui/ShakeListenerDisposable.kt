/*
 * Serves as the pause-or-dispose result of a resume/pause effect, unregistering the shake detector
 * when the effect pauses or leaves; a null manager skips this.
 */
package org.galvivio.nowdex.ui

import android.hardware.SensorManager
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

class ShakeListenerDisposable(
    private val scope: LifecycleResumePauseEffectScope,
    private val manager: SensorManager?,
    private val detector: ShakeDetector,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        manager?.unregisterListener(detector)
    }
}
