package org.galvivio.nowdex.data

import android.content.Context
import android.os.Build
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/** Heuristic — an unknown (unreviewed) failure, whose error text can be sent for review. */
val ProviderError.isReportable: Boolean
    get() = when (this) {
        // These known configuration and login errors are never reported. Every other case counts
        // as reportable.
        ProviderError.InvalidKey,
        ProviderError.Unauthorized,
        ProviderError.InvalidBaseUrl,
        ProviderError.InvalidUserId,
        ProviderError.ModelApiKey,
        ProviderError.LoginTimedOut,
        ProviderError.LoginRejected -> false
        else -> true
    }

private fun ProviderError.technical(provider: Provider) = "${provider.id}: $this"

enum class FeedbackKind { Problem, Suggestion }

/**
 * What a report is opened with: its kind, what it is about, and the error and response it can
 * attach. [attachesRecentFailures] lets a plain problem report take the app's recent failures.
 */
data class FeedbackContext(
    val kind: FeedbackKind,
    val hasError: Boolean = false,
    val attachesRecentFailures: Boolean = false,
    val about: String? = null,
    val response: String? = null,
    val reference: String? = null,
    val errorDetail: String? = null,
    val errorLabel: String? = null,
    val isLatestResponse: Boolean = false,
) {
    companion object {
        fun problem() = FeedbackContext(FeedbackKind.Problem, attachesRecentFailures = true)

        fun suggestion() = FeedbackContext(FeedbackKind.Suggestion)

        /** A report of an account's failure, quoting its error ID. */
        fun failure(title: String, provider: Provider, failure: ConnectionFailure) = FeedbackContext(
            FeedbackKind.Problem,
            hasError = true,
            about = title,
            response = failure.responseText,
            reference = failure.reference,
            errorDetail = failure.error.technical(provider),
            errorLabel = failure.technical,
        )

        /** The most recent of [failures] with the errors of all of them; null when there are none. */
        fun recentFailures(failures: List<Pair<Provider, ConnectionFailure>>): FeedbackContext? {
            val (_, latest) = failures.maxByOrNull { it.second.lastFailedAt } ?: return null
            return FeedbackContext(
                FeedbackKind.Problem,
                hasError = true,
                response = latest.responseText,
                reference = latest.reference,
                errorDetail = failures.joinToString("\n") { (provider, failure) -> failure.error.technical(provider) },
                errorLabel = failures.joinToString(", ") { (_, failure) -> failure.technical },
            )
        }

        /** A report of a connect attempt that failed with [error]. */
        fun connectFailed(description: String, provider: Provider, error: ProviderError, exchanges: List<Exchange>) = FeedbackContext(
            FeedbackKind.Problem,
            hasError = true,
            about = description,
            response = exchanges.lastOrNull()?.responseText,
            errorDetail = error.technical(provider),
            errorLabel = error.toString(),
        )

        /** A problem report about a service, with its latest response. */
        fun service(provider: Provider, exchanges: List<Exchange>) = FeedbackContext(
            FeedbackKind.Problem,
            about = provider.displayName,
            response = exchanges.lastOrNull()?.responseText,
            isLatestResponse = true,
        )

        fun makeReference(): String = UUID.randomUUID().toString().replace("-", "").take(8).uppercase()
    }
}

/** The app and device a report was sent from. */
class FeedbackDevice(val appVersion: String, val android: String, val model: String) {
    val summary: String get() = "Nowdex $appVersion · Android $android · $model"

    companion object {
        fun current(context: Context): FeedbackDevice {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            return FeedbackDevice(info.versionName ?: "", Build.VERSION.RELEASE, "${Build.MANUFACTURER} ${Build.MODEL}")
        }
    }
}

data class FeedbackReport(
    val reference: String,
    val kind: FeedbackKind,
    val message: String,
    val email: String?,
    val createdAt: Instant,
    val about: String?,
    val errorDetail: String?,
    val response: String?,
    val device: FeedbackDevice?,
) {
    fun toJson(): String = JSONObject()
        .put("reference", reference)
        .put("kind", kind.name.lowercase())
        .put("message", message)
        .put("email", email)
        .put("createdAt", createdAt.toString())
        .put("about", about)
        .put("errorDetail", errorDetail)
        .put("response", response)
        .put("device", device?.let {
            JSONObject().put("app", it.appVersion).put("android", it.android).put("model", it.model)
        })
        .toString()
}
