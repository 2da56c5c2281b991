/*
 * Runs one update flow and publishes every step as an UpdateState on state, which the UI observes.
 * check fetches the release JSON and compares its versionCode with the installed one. install
 * downloads the APK into the cache and commits it to a PackageInstaller session. The installer's
 * outcome comes back as a broadcast to InstallResultReceiver, which calls onInstallResult.
 * installing remembers the release being installed, so a failure reported later by that broadcast
 * can still name it. onConfirmationShown moves NeedsConfirmation to Installing once the
 * confirmation intent has been shown.
 */
package org.galvivio.nowdex.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A release on the release server: its version, where its APK is, and its notes per language tag. */
class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    private val notes: Map<String, List<String>>,
) {
    /** The notes for [locale]'s tag, else its language, else English; none when there are none. */
    fun notesFor(locale: Locale): List<String> =
        notes[locale.toLanguageTag()] ?: notes[locale.language] ?: notes["en"] ?: emptyList()
}

/**
 * The stages the UI shows: check moves to Checking and then Available, UpToDate or Failed, and
 * install moves through Downloading and Installing, possibly NeedsConfirmation, and ends in Idle
 * or Failed.
 */
sealed interface UpdateState {
    data object Disabled : UpdateState
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val release: AppRelease) : UpdateState
    /**
     * progress is bytes read over the total length, rising from 0 towards 1; it stays at 0 when
     * the server sends no length.
     */
    data class Downloading(val progress: Float) : UpdateState
    /**
     * confirm is the installer's own intent; the UI has to launch it for the user to approve the
     * install.
     */
    data class NeedsConfirmation(val confirm: Intent) : UpdateState
    data object Installing : UpdateState
    /** A failed check ([release] null) or a failed install. */
    data class Failed(val release: AppRelease?) : UpdateState
}

/** Checks the release server, downloads a newer APK and installs it through [PackageInstaller]. */
object AppUpdater {
    private const val RELEASE_URL = "https://api.example/android/release"

    /**
     * Starts Idle; only check, install and the two installer callbacks change it.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()
    /**
     * Set when install starts and never cleared, so a failure broadcast that arrives after the
     * download still reports this release.
     */
    private var installing: AppRelease? = null

    /** The newer release, or null when there is none or the check failed. */
    suspend fun check(context: Context): AppRelease? {
        _state.value = UpdateState.Checking
        return try {
            val reply = Http.request(RELEASE_URL, mapOf("Accept" to "application/json", "User-Agent" to "Nowdex"))
            // A non-2xx reply is turned into an exception, so it reaches the generic catch and
            // becomes Failed(null) like any parse error.
            if (!reply.isSuccess) throw ProviderError.Server(reply.status)
            val json = JSONObject(reply.body)
            // notes is optional; when it is missing the release has no notes. Each tag maps to a
            // JSON array of strings, which is kept in order.
            val notes = json.optJSONObject("notes")
            val release = AppRelease(
                json.getLong("versionCode"),
                json.getString("versionName"),
                json.getString("apk"),
                notes?.keys()?.asSequence()?.associateWith { tag ->
                    notes.getJSONArray(tag).let { lines -> List(lines.length()) { lines.getString(it) } }
                }.orEmpty(),
            )
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // Only a strictly higher versionCode counts as newer; e.g. a release with 42 against
            // an installed 42 reports UpToDate.
            if (release.versionCode > PackageInfoCompat.getLongVersionCode(info)) {
                _state.value = UpdateState.Available(release)
                release
            } else {
                _state.value = UpdateState.UpToDate
                null
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported as a failed check.
            throw e
        } catch (e: Exception) {
            _state.value = UpdateState.Failed(null)
            null
        }
    }

    /** Downloads [release]'s APK and hands it to the package installer, which asks the user to confirm. */
    suspend fun install(context: Context, release: AppRelease) {
        installing = release
        try {
            _state.value = UpdateState.Downloading(0f)
            // Each progress callback replaces the state, so the UI sees the fraction rise as bytes
            // arrive.
            val apk = download(context, release) { _state.value = UpdateState.Downloading(it) }
            _state.value = UpdateState.Installing
            withContext(Dispatchers.IO) { commit(context.applicationContext, apk) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure in the download or the commit ends here, and the state keeps the release
            // that failed.
            _state.value = UpdateState.Failed(release)
        }
    }

    fun onConfirmationShown() {
        // Only NeedsConfirmation is moved on; any other state is left alone, so a repeated call
        // has no effect.
        if (_state.value is UpdateState.NeedsConfirmation) _state.value = UpdateState.Installing
    }

    internal fun onInstallResult(status: Int, confirm: Intent?) {
        _state.value = when {
            // A pending user action that arrives without a confirmation intent falls through to
            // Failed.
            status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null -> UpdateState.NeedsConfirmation(confirm)
            // Success returns to Idle, not UpToDate.
            status == PackageInstaller.STATUS_SUCCESS -> UpdateState.Idle
            else -> UpdateState.Failed(installing)
        }
    }

    /** The APK in the cache, read with the same [Http.REDIRECT] setting as every other request. */
    private suspend fun download(context: Context, release: AppRelease, onProgress: (Float) -> Unit): File =
        withContext(Dispatchers.IO) {
            val url = URL(release.apkUrl)
            // A blank property counts as unset, as it does in Http, so the APK is then fetched
            // from its own URL.
            val redirect = System.getProperty(Http.REDIRECT)?.takeIf { it.isNotBlank() }
            val target = if (redirect != null) URL(redirect.trimEnd('/') + url.file) else url
            val connection = target.openConnection() as HttpURLConnection
            try {
                connection.setRequestProperty("User-Agent", "Nowdex")
                // The real host, with its port if it has one, goes in the header so the redirect
                // server can tell where the request was meant to go.
                if (redirect != null) connection.setRequestProperty("X-Original-Host", url.authority)
                if (connection.responseCode !in 200..299) throw ProviderError.Server(connection.responseCode)
                // This is -1 when the server sends no length, and progress is then never reported.
                val total = connection.contentLengthLong
                // The file is named by versionName, so a later download of the same version
                // overwrites it.
                val file = File(context.cacheDir, "updates/nowdex-${release.versionName}.apk")
                file.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var read = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            read += n
                            // e.g. 32768 bytes read of 65536 reports 0.5.
                            if (total > 0) onProgress(read.toFloat() / total)
                        }
                    }
                }
                file
            } finally {
                // The connection is closed on success and on failure alike.
                connection.disconnect()
            }
        }

    private fun commit(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("nowdex.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // The written bytes are synced before the stream closes, so they are persisted
                // before the session is committed.
                session.fsync(out)
            }
            // Mutable, so the installer can add its status and the confirmation intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            // The session id is the request code, so each session gets its own PendingIntent
            // instead of updating the one made for another session.
            val result = PendingIntent.getBroadcast(context, id, Intent(context, InstallResultReceiver::class.java), flags)
            // Commit returns at once; the outcome arrives later as a broadcast to
            // InstallResultReceiver.
            session.commit(result.intentSender)
        }
    }
}

/** Receives the package installer's status for an update session. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The untyped getter works on every API level; the typed overload needs API 33.
        @Suppress("DEPRECATION")
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        // A missing status extra reads as STATUS_FAILURE, which onInstallResult turns into Failed.
        AppUpdater.onInstallResult(intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), confirm)
    }
}
