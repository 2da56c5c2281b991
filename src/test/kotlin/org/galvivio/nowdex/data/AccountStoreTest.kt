package org.galvivio.nowdex.data

import android.content.Context
import org.galvivio.nowdex.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun accountsRoundTripThroughTheSecretStore() {
        // Every optional field is set, so the round trip checks that each one is stored.
        val gateway = Account(
            id = "a1",
            provider = Provider.NewAPI,
            credentials = Credentials("sk-1", "", "https://gw.example", "42", mapOf("newapi.site" to "x")),
            siteName = "Gateway",
            customName = "Work",
            hiddenWindows = setOf("text:Auto"),
        )
        // A second account built on defaults also checks that the list order is kept.
        val plain = Account("a2", Provider.MiniMax, Credentials(key = "k", region = "china"))
        AccountStore(SecretStore(context)).save(listOf(gateway, plain))

        // New store instances, so equality shows what was read back from storage, not from memory.
        assertEquals(listOf(gateway, plain), AccountStore(SecretStore(context)).load())
    }

    @Test
    fun secretsAreStoredEncrypted() {
        SecretStore(context).write("cline.key", "sk-plain-key")
        val prefs = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)

        assertEquals("sk-plain-key", SecretStore(context).read("cline.key"))
        // The raw preference under the same key exists but does not contain the plain text.
        assertFalse(prefs.getString("cline.key", null)!!.contains("sk-plain-key"))
        // A value that can't be decrypted reads as absent.
        prefs.edit().putString("cline.key", "c2stcGxhaW4ta2V5").commit()
        assertNull(SecretStore(context).read("cline.key"))
    }

    @Test
    fun legacyDeepSeekKeyMovesIntoTheList() {
        val secrets = SecretStore(context)
        val store = AccountStore(secrets)
        val existing = Account("a1", Provider.Cline, Credentials("ck"))
        store.save(listOf(existing))
        // The old single key is written after a list exists, so loading must append to the list,
        // not replace it.
        secrets.write("deepseek.apiKey", "sk-legacy")

        val loaded = store.load()
        assertEquals(2, loaded.size)
        assertEquals(existing, loaded[0])
        assertEquals(Provider.DeepSeek, loaded[1].provider)
        assertEquals("sk-legacy", loaded[1].credentials.key)
        // Moving the key also deletes it, which is why a second load adds nothing.
        assertNull(secrets.read("deepseek.apiKey"))
        // Moved once: the next load finds the same two.
        assertEquals(loaded, store.load())
    }

    @Test
    fun windowKeyIsTheSameInEveryLocale() {
        val window = UsageWindow(label(R.string.antigravity_window_title, "Gemini", label(R.string.window_weekly)), 10.0)
        val english = windowKey(window, context.resources)
        // The locale changes only after the first key is taken, so a key built from translated
        // text would differ.
        RuntimeEnvironment.setQualifiers("fr")
        // The key joins resource entry names and plain arguments with "|", flattening the nested
        // label.
        assertEquals("antigravity_window_title|Gemini|window_weekly", english)
        // The extension and the top-level function must give the same key.
        assertEquals(english, window.windowKey(context.resources))
    }
}
