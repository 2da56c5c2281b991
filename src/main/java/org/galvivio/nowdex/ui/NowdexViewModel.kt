/*
 * Holds the app's screen state as StateFlows and turns user actions into repository, licence,
 * store and updater calls run in viewModelScope. Settings, connect progress, Pro state and the
 * update prompt are each a MutableStateFlow written here and exposed read-only. accounts combines
 * the repository's accounts with the settings, so demo mode can choose demo data. Connecting by
 * key runs one fetch. Signing in runs one job that is fed pasted codes through a channel until one
 * is accepted, or that waits once on a device grant.
 */
package org.galvivio.nowdex.ui

import android.app.Activity
import android.app.Application
import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.galvivio.nowdex.data.AccountState
import org.galvivio.nowdex.data.AppRelease
import org.galvivio.nowdex.data.AppUpdater
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.DemoData
import org.galvivio.nowdex.data.Exchange
import org.galvivio.nowdex.data.ExchangeRecorder
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.LicenseError
import org.galvivio.nowdex.data.LicenseException
import org.galvivio.nowdex.data.LicenseLinks
import org.galvivio.nowdex.data.LicenseService
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.Settings
import org.galvivio.nowdex.data.StoreBilling
import org.galvivio.nowdex.data.UpdateState
import org.galvivio.nowdex.data.UsageRepository
import org.galvivio.nowdex.data.asProviderError
import org.galvivio.nowdex.data.providers.SignInFlow
import org.galvivio.nowdex.ui.buyInStore as buyInStoreBody
import org.galvivio.nowdex.ui.buyPro as buyProBody
import org.galvivio.nowdex.widget.UsageWidgets

/** What the connect and sign-in sheets show: a connection running, or the error of the last try. */
data class ConnectState(
    val isConnecting: Boolean = false,
    val error: ProviderError? = null,
    /** The HTTP exchanges of the failed try, for a report. */
    val exchanges: List<Exchange> = emptyList(),
    /** The code a device sign-in's page asks for, while it waits for the approval. */
    val userCode: String? = null,
)

/** The credentials entered in the connect sheet; [replacing] is the account they replace. */
data class ConnectRequest(
    val provider: Provider,
    val key: String,
    val region: String,
    val baseUrl: String,
    val userId: String,
    val replacing: String?,
)

/**
 * Pro: the entitlement from the store or the licence, a purchase or checkout running, its error,
 * the key being activated ([linkKey] when it came through a link) and the licence's e-mail and key.
 */
data class ProState(
    val isPro: Boolean = false,
    val purchasing: Boolean = false,
    val purchasePending: Boolean = false,
    val purchaseError: LicenseError? = null,
    val checkingOut: Boolean = false,
    val key: String = "",
    val linkKey: String? = null,
    val cachedEmail: String? = null,
    val cachedKey: String? = null,
)

class NowdexViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = UsageRepository.get(application)
    internal val license = LicenseService(application)

    private val _settings = MutableStateFlow(Settings.load(application))
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    /**
     * Built once from the creation time, so the demo accounts stay fixed for the view model's
     * life.
     */
    private val demo = DemoData.accounts(System.currentTimeMillis())
    /**
     * Recomputed whenever the repository's accounts or the settings change. Eagerly starts it at
     * once. The initial value is selected synchronously, so the first read does not wait for
     * combine to emit.
     */
    val accounts: StateFlow<List<AccountState>> = combine(repository.accounts, _settings) { real, settings ->
        selectAccounts(real, settings, demo)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, selectAccounts(repository.accounts.value, _settings.value, demo))

    private val _connect = MutableStateFlow(ConnectState())
    val connect: StateFlow<ConnectState> = _connect.asStateFlow()

    val update: StateFlow<UpdateState> = AppUpdater.state
    private val _updatePrompt = MutableStateFlow<AppRelease?>(null)
    val updatePrompt: StateFlow<AppRelease?> = _updatePrompt.asStateFlow()

    /**
     * Internal rather than private, so code outside this class, such as the collectors given this
     * view model, can write Pro state.
     */
    internal val _pro = MutableStateFlow(ProState())
    val pro: StateFlow<ProState> = _pro.asStateFlow()

    /**
     * The running sign-in job. cancelSignIn clears it.
     */
    private var signInJob: Job? = null
    /**
     * Set only for a code sign-in. It is cleared on success and by cancelSignIn, so
     * submitSignInCode then drops codes.
     */
    private var signInCodes: Channel<String>? = null

    /**
     * Each launch runs on its own, so none of them holds back the others or the repository refresh
     * at the end.
     */
    init {
        StoreBilling.start(application)
        viewModelScope.launch { collectProState() }
        viewModelScope.launch { license.status.collect(ProStatusCollector(this@NowdexViewModel)) }
        viewModelScope.launch { LicenseLinks.key.collect(LicenseKeyCollector(this@NowdexViewModel)) }
        viewModelScope.launch { refreshStoreBilling() }
        viewModelScope.launch { license.refreshIfNeeded() }
        // Only a non-null release from this check opens the prompt. checkForUpdates ignores its
        // result.
        viewModelScope.launch { AppUpdater.check(application)?.let { _updatePrompt.value = it } }
        repository.refreshAll()
    }

    fun refreshAll() {
        repository.refreshAll()
    }

    fun refresh(id: String): Job = repository.refresh(id)

    fun rename(id: String, name: String) = repository.rename(id, name)

    fun setWindowShown(id: String, key: String, shown: Boolean) = repository.setWindowShown(id, key, shown)

    fun disconnect(id: String) = repository.disconnect(id)

    fun enterDemo() = updateSettings { it.copy(demoMode = true) }

    fun exitDemo() = updateSettings { it.copy(demoMode = false) }

    /**
     * An equal Settings ends the call early, so there is no save, widget redraw or locale change.
     */
    fun updateSettings(transform: (Settings) -> Settings) {
        val old = _settings.value
        val new = transform(old)
        if (new == old) return
        // Persisted before it is published to the flow.
        new.save(getApplication())
        _settings.value = new
        // The widget draws with the usage display and demo mode.
        UsageWidgets.updateAll(getApplication())
        // Per-app locales through LocaleManager exist from API 33. On older versions only the
        // saved setting changes. A null tag becomes an empty list, which makes the app follow the
        // system locale.
        if (new.language != old.language && Build.VERSION.SDK_INT >= 33) {
            getApplication<Application>().getSystemService(LocaleManager::class.java)?.applicationLocales =
                LocaleList.forLanguageTags(new.language.tag.orEmpty())
        }
    }

    fun checkForUpdates() {
        viewModelScope.launch { AppUpdater.check(getApplication()) }
    }

    /**
     * The prompt closes before the install starts.
     */
    fun installUpdate(release: AppRelease) {
        _updatePrompt.value = null
        viewModelScope.launch { AppUpdater.install(getApplication(), release) }
    }

    fun showUpdate(release: AppRelease) {
        _updatePrompt.value = release
    }

    fun dismissUpdatePrompt() {
        _updatePrompt.value = null
    }

    /** Free use is one account; a further account of any service needs Pro. */
    fun canAddAccount(provider: Provider): Boolean = _pro.value.isPro || repository.accounts.value.isEmpty()

    /**
     * Keeps isConnecting and userCode, dropping only the error and its recorded exchanges.
     */
    fun clearConnectError() {
        _connect.update { it.copy(error = null, exchanges = emptyList()) }
    }

    fun connect(request: ConnectRequest, onConnected: () -> Unit) {
        // A call made while a connection runs is ignored, not queued.
        if (_connect.value.isConnecting) return
        _connect.value = ConnectState(isConnecting = true)
        viewModelScope.launch {
            val recorder = ExchangeRecorder()
            try {
                // The key and base URL are trimmed; the region and user ID are passed as given.
                val credentials = Credentials(
                    key = request.key.trim(),
                    region = request.region,
                    baseUrl = request.baseUrl.trim(),
                    userId = request.userId,
                )
                // The recorder goes into the coroutine context, so the exchanges of this fetch are
                // still available in the catch below for the error report.
                val fetched = withContext(recorder) { fetchUsage(request.provider, credentials) }
                repository.save(request.provider, fetched, request.replacing)
                _connect.value = ConnectState()
                onConnected()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _connect.value = ConnectState(error = e.asProviderError(), exchanges = recorder.exchanges)
            }
        }
    }

    /**
     * Opens [provider]'s sign-in page, then trades each code given to [submitSignInCode] until one is accepted;
     * a device grant shows its user code and waits for the approval instead, once. The sign-in is under way
     * ([ConnectState.isConnecting]) until then.
     */
    fun signIn(provider: Provider, replacingId: String?, openUrl: (String) -> Unit, onConnected: () -> Unit) {
        // Any earlier sign-in is cancelled first, so only one job and one code channel exist at a
        // time.
        cancelSignIn()
        // A conflated channel keeps only the latest code, so trySend never fails for lack of room.
        // Codes sent while one is being traded replace each other.
        val codes = Channel<String>(Channel.CONFLATED)
        val device = provider.signIn?.deviceUrl != null
        // A device grant takes no pasted codes, so signInCodes stays null and submitSignInCode
        // does nothing.
        if (!device) signInCodes = codes
        _connect.value = ConnectState(isConnecting = true)
        signInJob = viewModelScope.launch {
            val flow = SignInFlow(provider)
            // Shared by both grants. On success it saves the account, resets the state, stops
            // accepting codes and returns true. On failure a code sign-in stays connecting,
            // waiting for another code, while a device grant ends with only the error.
            suspend fun connect(complete: suspend () -> Fetched): Boolean {
                val recorder = ExchangeRecorder()
                try {
                    val fetched = withContext(recorder) { complete() }
                    repository.save(provider, fetched, replacingId)
                    _connect.value = ConnectState()
                    signInCodes = null
                    onConnected()
                    return true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    _connect.value = ConnectState(isConnecting = !device, error = e.asProviderError(), exchanges = recorder.exchanges)
                    return false
                }
            }
            // A device grant gets one attempt; the job ends whether approve succeeds or fails.
            if (device) {
                connect {
                    flow.approve { url, userCode ->
                        _connect.value = ConnectState(isConnecting = true, userCode = userCode)
                        openUrl(url)
                    }
                }
                return@launch
            }
            openUrl(flow.authorizeUrl)
            // Takes each submitted code in turn. Nothing here closes the channel, so the loop runs
            // until a code is accepted or the job is cancelled.
            for (code in codes) {
                // Clears the previous code's error while this code is traded.
                _connect.value = ConnectState(isConnecting = true)
                if (connect { flow.complete(code) }) return@launch
            }
        }
    }

    /**
     * Also resets the connect state, so any error or user code is dropped.
     */
    fun cancelSignIn() {
        signInJob?.cancel()
        signInJob = null
        signInCodes = null
        _connect.value = ConnectState()
    }

    fun submitSignInCode(code: String) {
        signInCodes?.trySend(code)
    }

    fun buyPro(openUrl: (String) -> Unit, language: String, darkMode: Boolean) {
        // purchasing is raised and any old error cleared before the purchase body runs.
        _pro.update { it.copy(purchasing = true, purchaseError = null) }
        viewModelScope.launch { buyProBody(openUrl, language, darkMode) }
    }

    fun buyInStore(activity: Activity) {
        _pro.update { it.copy(purchasing = true, purchaseError = null) }
        viewModelScope.launch { buyInStoreBody(activity) }
    }

    /** Asks the store again for an owned Pro; with none, says there is nothing to restore. */
    fun restorePurchases() {
        _pro.update { it.copy(purchasing = true, purchaseError = null) }
        viewModelScope.launch {
            // The store is refreshed before isPro is read, so the check uses the refreshed
            // ownership.
            StoreBilling.refresh()
            val owned = StoreBilling.isPro().value
            // With no owned Pro, the error becomes NothingToRestore; resetRestore clears it.
            _pro.update { it.copy(purchasing = false, purchaseError = if (owned) null else LicenseError.NothingToRestore) }
        }
    }

    fun resetRestore() {
        _pro.update { it.copy(purchaseError = null) }
    }

    fun activateKey(key: String) {
        // The typed key is kept in state while it activates. Only LicenseException is caught: its
        // error is shown, and null means the key was accepted.
        _pro.update { it.copy(key = key, purchasing = true, purchaseError = null) }
        viewModelScope.launch {
            val error = try {
                license.activateKey(key)
                null
            } catch (e: LicenseException) {
                e.error
            }
            _pro.update { it.copy(purchasing = false, purchaseError = error) }
        }
    }

    /** E-mails the licence key bought with [email]. */
    fun sendKey(email: String) {
        _pro.update { it.copy(purchasing = true, purchaseError = null) }
        viewModelScope.launch {
            // The app's chosen language tag, or the device locale's tag when the setting has none,
            // is passed to sendKey.
            val language = _settings.value.language.tag ?: Locale.getDefault().toLanguageTag()
            val error = try {
                license.sendKey(email, language)
                null
            } catch (e: LicenseException) {
                e.error
            }
            _pro.update { it.copy(purchasing = false, purchaseError = error) }
        }
    }
}
