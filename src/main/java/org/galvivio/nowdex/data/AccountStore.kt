/*
 * Keeps every account as one JSON array string under a single secret key and rebuilds the list
 * from it on read. load first runs the legacy DeepSeek migration, then decodes each array entry.
 * Optional fields survive a save and load because they are simply left out: absent names decode
 * back to null and a missing hiddenWindows to an empty set. save always replaces the whole array.
 */
package org.galvivio.nowdex.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Persists the set of [Account]s as a JSON array in [SecretStore].
 *
 * A DeepSeek key left in its own legacy slot ("deepseek.apiKey") is folded
 * into the accounts list on load (read → wrapped into an account → removed).
 */
class AccountStore(private val secrets: SecretStore) {

    fun load(): List<Account> {
        migrateDeepSeek()
        // A missing entry gives an empty list, and so does any JSONException while parsing,
        // including a non-object element from getJSONObject; entries that decode rejects are
        // dropped one by one.
        val json = secrets.read(ACCOUNTS) ?: return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { decode(arr.getJSONObject(it)) }
        } catch (e: JSONException) {
            emptyList()
        }
    }

    fun save(accounts: List<Account>) {
        val json = JSONArray(accounts.map { encode(it) }).toString()
        secrets.write(ACCOUNTS, json)
    }

    /** One-time move of a lone DeepSeek key into the accounts list. */
    private fun migrateDeepSeek() {
        val key = secrets.read(LEGACY_DEEPSEEK_KEY) ?: return
        // A stored value that fails to parse is replaced by a fresh array, so the migrated account
        // then becomes the only entry.
        val arr = secrets.read(ACCOUNTS)?.let { runCatching { JSONArray(it) }.getOrNull() }
            ?: JSONArray()
        arr.put(encode(Account.create(Provider.DeepSeek, Credentials(key), null)))
        secrets.write(ACCOUNTS, arr.toString())
        // The legacy key is removed only after the array holding it has been written.
        secrets.remove(LEGACY_DEEPSEEK_KEY)
    }

    private fun encode(account: Account): JSONObject = JSONObject().apply {
        put("id", account.id)
        put("provider", account.provider.id)
        put("key", account.credentials.key)
        put("region", account.credentials.region)
        put("baseUrl", account.credentials.baseUrl)
        put("userId", account.credentials.userId)
        put("state", JSONObject(account.credentials.state))
        // Null names are left out; decode's optString then returns an empty string, which ifEmpty
        // turns back into null.
        account.siteName?.let { put("siteName", it) }
        account.customName?.let { put("customName", it) }
        if (account.hiddenWindows.isNotEmpty()) put("hiddenWindows", JSONArray(account.hiddenWindows.toList()))
    }

    private fun decode(json: JSONObject): Account? {
        // Entries with an unrecognized provider or an empty or missing id are skipped by returning
        // null.
        val provider = Provider.fromId(json.optString("provider")) ?: return null
        val stateObj = json.optJSONObject("state")
        // Every state value is read back as a string through optString.
        val state = stateObj?.let { s -> s.keys().asSequence().associateWith { s.optString(it) } }.orEmpty()
        val id = json.optString("id").takeIf { it.isNotEmpty() } ?: return null
        val credentials = Credentials(
            key = json.optString("key"),
            region = json.optString("region"),
            baseUrl = json.optString("baseUrl"),
            userId = json.optString("userId"),
            state = state,
        )
        return Account(
            id = id,
            provider = provider,
            credentials = credentials,
            siteName = json.optString("siteName").ifEmpty { null },
            customName = json.optString("customName").ifEmpty { null },
            hiddenWindows = json.optJSONArray("hiddenWindows")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optString(it).ifEmpty { null } }.toSet()
            } ?: emptySet(),
        )
    }

    private companion object {
        const val ACCOUNTS = "accounts"
        const val LEGACY_DEEPSEEK_KEY = "deepseek.apiKey"
    }
}
