package org.galvivio.nowdex

import android.os.Looper
import kotlinx.coroutines.Job
import org.galvivio.nowdex.data.UsageRepository
import org.galvivio.nowdex.stubs.AndroidKeyStoreStandIn
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until this job completes (ten seconds at most). */
internal fun Job.settle() {
    // The deadline makes a job that never completes fail the test's later checks instead of
    // hanging the run.
    val deadline = System.currentTimeMillis() + 10_000
    while (!isCompleted && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets work on other threads, such as the HTTP call, move on between idles.
        Thread.sleep(5)
    }
    // One more idle runs what the job posted to the main looper as it completed.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The repository is a process-wide singleton that outlives Robolectric's per-test application. */
internal fun forgetRepository() {
    // Clearing the static field makes the next get build a new repository that reloads from
    // storage.
    UsageRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** Surefire's run listener: every test that stores a secret needs the `AndroidKeyStore` stand-in. */
class KeyStoreListener : RunListener() {
    /**
     * Installed once, before the first test of the run.
     */
    override fun testRunStarted(description: Description?) = AndroidKeyStoreStandIn.install()
}
