/*
 * Tests NowdexViewModel against the Robolectric Application, with one AppStandIn subclass per test
 * receiving every request through Http.REDIRECT. setUp calls forgetRepository so that repository
 * state from an earlier test cannot leak in. serve starts the chosen object, remembers it for
 * tearDown and points the redirect at it. The model works asynchronously, so each test
 * synchronizes through waitFor, which polls a condition while draining the main looper. The tests
 * cover demo mode, the free account limit, Pro from a store purchase and from a linked key, and
 * the update flow from prompt through download and installer session to confirmation.
 */
package org.galvivio.nowdex.ui

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import org.galvivio.nowdex.data.AppUpdater
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.DemoData
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.InstallResultReceiver
import org.galvivio.nowdex.data.LicenseError
import org.galvivio.nowdex.data.LicenseLinks
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.Settings
import org.galvivio.nowdex.data.StoreBilling
import org.galvivio.nowdex.data.UpdateState
import org.galvivio.nowdex.data.UsageRepository
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.forgetRepository
import org.galvivio.nowdex.stubs.AppStandIn
import org.galvivio.nowdex.stubs.LicenseStandIn
import org.galvivio.nowdex.stubs.ReleaseStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NowdexViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds whichever object serve started so tearDown can close it; it stays null when a test
     * serves none.
     */
    private var server: AppStandIn? = null

    @Before
    fun setUp() {
        forgetRepository()
    }

    @After
    fun tearDown() {
        server?.close()
        System.clearProperty(Http.REDIRECT)
    }

    /**
     * The object comes back with its own type so tests can read its recorded requests or served
     * APK bytes.
     */
    private fun <T : AppStandIn> serve(standIn: T): T = standIn.also {
        it.start()
        server = it
        System.setProperty(Http.REDIRECT, it.url)
    }

    /**
     * Each round idles the main looper so posted work runs, then sleeps 10 ms to give background
     * threads time; after 10 seconds check throws an IllegalStateException naming what was
     * awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun demoModeShowsTheDemoAccountsAndExitReturnsToTheRealOnes() {
        serve(LicenseStandIn())
        val model = NowdexViewModel(app)
        model.enterDemo()
        waitFor("demo accounts") { model.accounts.value.isNotEmpty() }
        // Demo mode must show exactly DemoData.accounts(0), with the same ids in the same order.
        assertEquals(DemoData.accounts(0).map { it.account.id }, model.accounts.value.map { it.account.id })
        assertTrue(Settings.load(app).demoMode)
        model.exitDemo()
        // No real account was saved in this test, so leaving demo mode empties the list.
        waitFor("real accounts") { model.accounts.value.isEmpty() }
        assertFalse(Settings.load(app).demoMode)
    }

    @Test
    fun withoutProAFurtherAccountIsRefused() {
        serve(LicenseStandIn())
        val model = NowdexViewModel(app)
        // With nothing saved a first account is allowed; after one DeepSeek account is saved, a
        // second is refused for DeepSeek and for Codex alike.
        assertTrue(model.canAddAccount(Provider.DeepSeek))
        UsageRepository.get(app).save(Provider.DeepSeek, Fetched(UsageSnapshot(), Credentials(key = "sk-1")), null)
        assertFalse(model.canAddAccount(Provider.DeepSeek))
        assertFalse(model.canAddAccount(Provider.Codex))
        // Demo accounts are not the user's: they neither count nor unlock anything.
        model.enterDemo()
        assertFalse(model.canAddAccount(Provider.Codex))
        assertFalse(model.pro.value.isPro)
    }

    @Test
    fun aProBoughtInTheStoreUnlocksPro() {
        serve(LicenseStandIn())
        val model = NowdexViewModel(app)
        assertFalse(model.pro.value.isPro)
        // A purchase in state 0 with an empty signature is delivered straight to
        // StoreBilling.onPurchasesUpdated, without a billing connection, and Pro must follow.
        val bought = Purchase("""{"productId":"pro","purchaseState":0,"purchaseToken":"token-1"}""", "")
        StoreBilling.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), listOf(bought))
        waitFor("Pro") { model.pro.value.isPro }
    }

    @Test
    fun aLinkedKeyIsActivatedAndTheLicenceServersRefusalIsShown() {
        val license = serve(LicenseStandIn())
        val model = NowdexViewModel(app)
        // Setting LicenseLinks.key stands for an opened link; the model takes the key, clears the
        // shared value (checked below) and activates it.
        LicenseLinks.key.value = "nwdx-aaaaa-bbbbb-ccccc-ddddd"
        waitFor("the refusal") { model.pro.value.purchaseError != null }
        val pro = model.pro.value
        assertEquals(LicenseError.NotFound, pro.purchaseError)
        assertFalse(pro.isPro)
        // linkKey keeps the key as received, while the request body carries it upper-cased.
        assertEquals("nwdx-aaaaa-bbbbb-ccccc-ddddd", pro.linkKey)
        assertNull(LicenseLinks.key.value)
        // The activation carried the normalized key and was signed with the device's key.
        val body = JSONObject(license.requests.single { it.first == "POST /android/activate" }.second)
        assertEquals("NWDX-AAAAA-BBBBB-CCCCC-DDDDD", body.getString("key"))
        val device = body.getJSONObject("device")
        // The device's public key arrives Base64-encoded in X.509 form and must verify the
        // signature over "nowdex-activate", the device id and the body's timestamp, joined by
        // newlines.
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(device.getString("publicKey"), Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            update("nowdex-activate\n${device.getString("id")}\n${body.getLong("timestamp")}".toByteArray())
        }
        assertTrue(verifier.verify(Base64.decode(body.getString("signature"), Base64.DEFAULT)))
        // A key of another shape is refused before any request.
        model.activateKey("not a key")
        waitFor("the invalid key") { model.pro.value.purchaseError == LicenseError.InvalidKey }
        // The count stays at 1, proving the malformed key never reached the licence endpoint.
        assertEquals(1, license.requests.count { it.first == "POST /android/activate" })
    }

    @Test
    fun anUpdateIsFoundDownloadedAndHandedToTheInstaller() {
        val releases = serve(ReleaseStandIn())
        val model = NowdexViewModel(app)
        // No call starts the release check; constructing the model is enough to bring up the
        // prompt.
        waitFor("the update prompt") { model.updatePrompt.value != null }
        val release = model.updatePrompt.value!!
        assertEquals("2.0", release.versionName)
        assertEquals(listOf("Faster refresh", "Fixes"), release.notesFor(Locale.GERMANY))
        assertEquals(UpdateState.Available(release), model.update.value)

        model.installUpdate(release)
        // installUpdate clears the prompt at once, before the download finishes.
        assertNull(model.updatePrompt.value)
        // The downloaded APK went into a committed session, which reports to the app's receiver (Robolectric's
        // installer reports without a status, which reads as a failure) ...
        waitFor("the committed session") { model.update.value is UpdateState.Failed }
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == InstallResultReceiver::class.java.name })
        // The APK is saved as cacheDir/updates/nowdex-<versionName>.apk, byte for byte as served.
        assertArrayEquals(releases.apk, File(app.cacheDir, "updates/nowdex-2.0.apk").readBytes())
        assertEquals(1, app.packageManager.packageInstaller.mySessions.size)
        // ... which turns the platform installer's request for confirmation into the state the UI acts on.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // This broadcast plays the installer's callback: STATUS_PENDING_USER_ACTION carrying the
        // confirmation intent in EXTRA_INTENT.
        app.sendBroadcast(
            Intent(app, InstallResultReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
        )
        waitFor("the confirmation") { model.update.value is UpdateState.NeedsConfirmation }
        assertEquals(confirm.action, (model.update.value as UpdateState.NeedsConfirmation).confirm.action)
        AppUpdater.onConfirmationShown()
        // onConfirmationShown changes the state synchronously, so no waitFor is needed.
        assertEquals(UpdateState.Installing, model.update.value)
    }
}
