/*
 * Groups errors into the few cases the user is told about; only ServiceDown carries data, the HTTP
 * status.
 */
package org.galvivio.nowdex.data

/** What a failure means for the user. */
sealed class FailureKind {
    data object BlockedBySite : FailureKind()
    data object SignIn : FailureKind()
    data object Offline : FailureKind()
    data object Unreadable : FailureKind()
    data object RateLimited : FailureKind()
    data class ServiceDown(val status: Int) : FailureKind()
    data object Unknown : FailureKind()
}
