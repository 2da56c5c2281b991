package org.galvivio.nowdex.data

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.galvivio.nowdex.widget.UsageWidgets

/**
 * The single source of truth for every account's latest usage.
 *
 * Each account's last-known snapshot is seeded from a small local cache on
 * construction and then populated by a refresh. [refresh] fetches an account's usage and
 * stores the result (or a failure) in [accounts], so the UI observes the repository.
 */
class UsageRepository private constructor(context: Context) {

    private val context = context.applicationContext
    private val store = AccountStore(SecretStore(this.context))
    private val cache = SnapshotCache(this.context)
    /**
     * Main.immediate keeps refreshJobs and the state updates on one thread, since the map is not
     * synchronized.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val refreshJobs = mutableMapOf<String, Job>()

    /**
     * Accounts start with their cached snapshot so the UI has data before the first refresh
     * finishes; an account with no cache starts empty.
     */
    private val _accounts = MutableStateFlow(
        store.load().map { account ->
            val cached = cache.read(account.id)
            AccountState(
                account = account,
                snapshot = cached?.snapshot,
                lastUpdated = cached?.updatedAt,
            )
        },
    )
    val accounts: StateFlow<List<AccountState>> = _accounts.asStateFlow()

    /** Start a refresh for every account. */
    fun refreshAll(): List<Job> = _accounts.value.map { refresh(it.account.id) }

    /** Refresh every account and wait for all of them to settle. */
    suspend fun refreshAllAndWait() {
        // refreshAll touches refreshJobs, so it runs on Main; the joins then wait from the
        // caller's own context.
        withContext(Dispatchers.Main) { refreshAll() }.joinAll()
    }

    /**
     * Refresh one account's usage and store the result. If a refresh for the account is already
     * running, that same refresh is returned instead of starting another network request.
     */
    fun refresh(id: String): Job {
        // Returning the running job makes repeated taps or widget triggers join one fetch; a
        // finished job is ignored so a new one starts.
        refreshJobs[id]?.takeIf(Job::isActive)?.let { return it }

        val account = _accounts.value.firstOrNull { it.account.id == id }?.account
            ?: return Job().apply { complete() }
        update(id) { it.copy(isRefreshing = true) }
        val job = scope.launch {
            // Created outside the fetch so its recorded exchanges survive a failure.
            val recorder = ExchangeRecorder()
            val result = try {
                Result.success(withContext(recorder) { account.provider.service.fetch(account.credentials) })
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled refresh records no failure and leaves
                // the state as it was.
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }

            // Read again, so a rename or window change made during the fetch is kept.
            val current = _accounts.value.firstOrNull { it.account.id == id }?.account ?: account
            result
                .onSuccess { fetched ->
                    val refreshed = current.copy(
                        credentials = fetched.credentials,
                        siteName = fetched.siteName ?: current.siteName,
                    )
                    // Only a changed account is written, so an unchanged fetch skips the store
                    // write.
                    if (refreshed != current) persist { list -> list.map { if (it.id == id) refreshed else it } }
                    val now = System.currentTimeMillis()
                    cache.write(id, CachedUsage(fetched.snapshot, now))
                    update(id) { it.copy(
                        account = refreshed, snapshot = fetched.snapshot,
                        lastUpdated = now, isRefreshing = false, failure = null,
                        latestExchanges = recorder.exchanges,
                    ) }
                }
                .onFailure { throwable ->
                    // A renewal that succeeded before the fetch failed still updates the stored credentials.
                    val healed = (throwable as? RenewedThenFailed)?.let { current.copy(credentials = it.credentials) }
                    if (healed != null) {
                        persist { list -> list.map { if (it.id == id) healed else it } }
                    }
                    update(id) {
                        it.copy(
                            account = healed ?: it.account,
                            isRefreshing = false,
                            failure = ConnectionFailure.next(
                                error = throwable.asProviderError(),
                                exchanges = recorder.exchanges,
                                previous = it.failure,
                            ),
                        )
                    }
                }

            // Widgets are redrawn after both success and failure so they show the latest state or
            // error.
            UsageWidgets.updateAll(context)
        }
        refreshJobs[id] = job
        return job
    }

    /**
     * Add a newly-connected account, persist its credentials, cache its first snapshot, and store
     * it. If [replacing] is set, this updates that existing account instead. Any in-flight
     * refresh for the account is cancelled.
     */
    fun save(provider: Provider, fetched: Fetched, replacing: String?): Account {
        val existing = replacing
            ?.let { id -> _accounts.value.firstOrNull { it.account.id == id }?.account }
        val account = existing
            ?.copy(credentials = fetched.credentials, siteName = fetched.siteName)
            ?: Account.create(provider, fetched.credentials, fetched.siteName)
        // Cancelling first stops an older fetch from overwriting the credentials and snapshot
        // saved here.
        refreshJobs.remove(account.id)?.cancel()
        persist { list ->
            if (existing != null) list.map { if (it.id == account.id) account else it } else list + account
        }
        val now = System.currentTimeMillis()
        cache.write(account.id, CachedUsage(fetched.snapshot, now))
        val seeded = AccountState(account, fetched.snapshot, now)
        _accounts.update { list ->
            if (existing != null) list.map { if (it.account.id == account.id) seeded else it }
            else list + seeded
        }
        UsageWidgets.updateAll(context)
        return account
    }

    /**
     * Set the custom label for an account. Blank input, or a value matching the service's name,
     * stores no custom label so the card falls back to showing the service.
     */
    fun rename(id: String, name: String) {
        val account = _accounts.value.firstOrNull { it.account.id == id }?.account ?: return
        val trimmed = name.trim()
        // For example "  Work  " is stored as "Work", while "" or the service's own name stores
        // null.
        val custom = trimmed.takeIf { it.isNotEmpty() && it != account.serviceName }
        // Equal labels skip the store write and widget redraw.
        if (custom != account.customName) replace(account.copy(customName = custom))
    }

    /** Show or hide the usage window with [key] for the account. */
    fun setWindowShown(id: String, key: String, shown: Boolean) {
        val account = _accounts.value.firstOrNull { it.account.id == id }?.account ?: return
        val hidden = if (shown) account.hiddenWindows - key else account.hiddenWindows + key
        // Adding a key already hidden or removing one not hidden leaves the set unchanged, so
        // nothing is written.
        if (hidden != account.hiddenWindows) replace(account.copy(hiddenWindows = hidden))
    }

    /** Cancel work for, delete, and forget an account. */
    fun disconnect(id: String) {
        refreshJobs.remove(id)?.cancel()
        persist { list -> list.filterNot { it.id == id } }
        _accounts.update { list -> list.filterNot { it.account.id == id } }
        // The cache is pruned to the ids still listed, which also drops entries for any account
        // removed earlier.
        cache.retain(_accounts.value.map { it.account.id }.toSet())
        UsageWidgets.updateAll(context)
    }

    private fun replace(account: Account) {
        persist { list -> list.map { if (it.id == account.id) account else it } }
        update(account.id) { it.copy(account = account) }
        UsageWidgets.updateAll(context)
    }

    private fun update(id: String, transform: (AccountState) -> AccountState) {
        _accounts.update { list -> list.map { if (it.account.id == id) transform(it) else it } }
    }

    private fun persist(transform: (List<Account>) -> List<Account>) {
        // The list is derived from the current state, so persist must run before the matching
        // state update or the store would miss the change.
        store.save(transform(_accounts.value.map { it.account }))
    }

    companion object {
        @Volatile private var instance: UsageRepository? = null

        /** The process-wide repository, created on first use. */
        fun get(context: Context): UsageRepository = instance ?: synchronized(this) {
            instance ?: UsageRepository(context).also { instance = it }
        }
    }
}
