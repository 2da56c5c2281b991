/*
 * Holds the linked account's state in one StateFlow, keeps the username and read token in
 * SecretStore, and fetches the profile through TokensClient on viewModelScope. Every fetch goes
 * through load, which cancels the previous job first. link stores the credentials only after a
 * fetch succeeds. refresh reuses the stored ones, and unlink cancels and wipes them.
 */
package org.galvivio.nowdex.ui.tokens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.galvivio.nowdex.data.SecretStore
import org.galvivio.nowdex.data.tokens.TokensClient
import org.galvivio.nowdex.data.tokens.TokensError
import org.galvivio.nowdex.data.tokens.TokensException
import org.galvivio.nowdex.data.tokens.TokensProfile
import org.galvivio.nowdex.data.tokens.TokensReadToken
import org.galvivio.nowdex.data.tokens.TokensUsername

/** The linked tokens.ci profile: its username and read token are kept in [SecretStore]. */
class TokensViewModel(application: Application) : AndroidViewModel(application) {

    data class State(
        val username: String? = null,
        val profile: TokensProfile? = null,
        val loading: Boolean = false,
        val error: TokensError? = null,
    )

    private val secrets = SecretStore(application)
    /**
     * The stored username seeds the state, so a previously linked account starts reloading from
     * init.
     */
    private val _state = MutableStateFlow(State(username = secrets.read(USERNAME)))
    val state: StateFlow<State> = _state.asStateFlow()
    private var job: Job? = null

    init {
        refresh()
    }

    /** Checks the inputs, loads the profile and keeps the link only when that succeeds. */
    fun link(username: String, readToken: String?, onDone: () -> Unit) {
        // An invalid username sets the Username error and returns without loading.
        val handle = TokensUsername.parse(username) ?: return _state.update { it.copy(error = TokensError.Username) }
        // A null read token means none was given. A non-null one that fails parsing sets the
        // ReadToken error and stops.
        val token = readToken?.let { TokensReadToken.parse(it) ?: return _state.update { s -> s.copy(error = TokensError.ReadToken) } }
        load(handle, token) {
            secrets.write(USERNAME, handle)
            // Linking without a token removes any earlier stored one.
            if (token != null) secrets.write(READ_TOKEN, token) else secrets.remove(READ_TOKEN)
            onDone()
        }
    }

    fun refresh() {
        val username = _state.value.username ?: return
        load(username, secrets.read(READ_TOKEN)) {}
    }

    fun unlink() {
        job?.cancel()
        secrets.remove(USERNAME)
        secrets.remove(READ_TOKEN)
        _state.value = State()
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    private fun load(username: String, readToken: String?, onLoaded: () -> Unit) {
        job?.cancel()
        _state.update { it.copy(loading = true, error = null) }
        job = viewModelScope.launch {
            try {
                val profile = TokensClient.profile(username, readToken)
                // The credentials are saved before the new state is published.
                onLoaded()
                // A fresh State clears loading and any earlier error together.
                _state.value = State(username, profile)
            } catch (e: TokensException) {
                // A TokensException keeps the username and any earlier profile, and just stops
                // loading with the error.
                _state.update { it.copy(loading = false, error = e.error) }
            }
        }
    }

    private companion object {
        const val USERNAME = "tokens.username"
        const val READ_TOKEN = "tokens.readToken"
    }
}
