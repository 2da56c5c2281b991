package org.galvivio.nowdex.start

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import java.io.File
import org.galvivio.nowdex.MainActivity
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Settings
import org.galvivio.nowdex.forgetRepository
import org.galvivio.nowdex.stubs.ReleaseStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: MainActivity under Robolectric, with the release stand-in answering the start's
 * update check (it serves the version that is running, so no update is offered) and the key store
 * stand-in; dynamic colour is off, as this host has no wallpaper colours. With `-Dstart.screenshot=FILE` the first screen is saved there as a PNG.
 *
 *     mvn -B test -Dtest=StartApp -Dstart.screenshot=/tmp/nowdex-start.png
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private val release = ReleaseStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Process-wide singletons outlive Robolectric's per-test application: start on a fresh one.
            forgetRepository()
            // The factory's cached instance would hold the previous test's Application, so
            // clearing it makes the next lookup build one for this app.
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            val app = RuntimeEnvironment.getApplication()
            // Robolectric has no wallpaper colours (its dynamic scheme is all zeros): the static scheme is shown.
            Settings(dynamicColor = false).save(app)
            val running = app.packageManager.getPackageInfo(app.packageName, 0)
            release.versionCode = PackageInfoCompat.getLongVersionCode(running)
            release.versionName = running.versionName ?: ""
            // This rule is outside the compose rule, so the redirect is in place before
            // MainActivity starts and checks for updates.
            System.setProperty(Http.REDIRECT, release.start().url)
        }

        override fun after() {
            // This runs after the compose rule has closed the activity.
            release.close()
            System.clearProperty(Http.REDIRECT)
        }
    }).around(compose)

    @Test
    fun startsOnWelcome() {
        compose.onNodeWithText(compose.activity.getString(R.string.welcome_title)).assertExists()
        System.getProperty("start.screenshot")?.let { path ->
            compose.waitForIdle()
            val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
            // PNG is lossless, so the quality argument is ignored.
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("start screenshot ${bitmap.width}x${bitmap.height} -> $path")
        }
    }
}
