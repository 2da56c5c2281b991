/*
 * Sets up the single Compose screen and picks up licence keys from the intents that start or
 * reopen the activity. onCreate passes the launch intent to LicenseLinks, then builds the UI from
 * the view model's settings; onNewIntent passes later intents the same way.
 */
package org.galvivio.nowdex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.galvivio.nowdex.data.LicenseLinks
import org.galvivio.nowdex.ui.LocalUsageDisplay
import org.galvivio.nowdex.ui.NowdexApp
import org.galvivio.nowdex.ui.NowdexViewModel
import org.galvivio.nowdex.ui.theme.NowdexTheme

/**
 * The app's one activity: the Compose UI, themed and shown as the settings say, and where a
 * licence link arrives.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is set up before super.onCreate and setContent, so the window is configured
        // before any content is attached.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        LicenseLinks.receive(intent)
        setContent {
            val viewModel: NowdexViewModel = viewModel()
            // Collected with the lifecycle, so each settings change recomposes both the theme and
            // the usage-display local, and collection pauses while the activity is stopped.
            val settings by viewModel.settings.collectAsStateWithLifecycle()
            NowdexTheme(dynamicColor = settings.dynamicColor) {
                CompositionLocalProvider(LocalUsageDisplay provides settings.usageDisplay) { NowdexApp(viewModel) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to the running activity arrives here rather than through onCreate;
        // without this call a licence link opened then would leave its key unread.
        LicenseLinks.receive(intent)
    }
}
