/*
 * Robolectric tests drive the QuataTor object against a VerificationApiStub HTTP server and check
 * its errors, the intents it starts and the tokens it delivers. JUnit builds a new instance for
 * each test, so each test gets a new server, activity and RecordingCallback. QuataTor's client key
 * and activity outlive a test, so setUp sets them again first. Tests share state with QuataTor
 * through the activity's "QuataTor" preferences, where the verification key and its timestamp are
 * kept.
 */
package quatator.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class QuataTorTest {
    /**
     * Accepts only CLIENT_KEY; its constructor starts the server that https calls to the API host
     * reach.
     */
    private val api = VerificationApiStub(CLIENT_KEY)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val callback = RecordingCallback()

    /**
     * Keeps tokens and error types in call order, so comparing whole lists also catches extra or
     * missing calls.
     */
    class RecordingCallback : VerificationCallback {
        val tokens = mutableListOf<String>()
        val failures = mutableListOf<ErrorType>()
        override fun onSuccess(token: String) { tokens += token }
        override fun onFailure(exception: QuataTorException) { failures += exception.errorType }
    }

    /**
     * Both values are set again because some tests null them or switch to an unknown key.
     */
    @Before
    fun setUp() {
        QuataTor.setClientKey(CLIENT_KEY)
        QuataTor.setActivity(activity)
    }

    /**
     * Stops this test's server; the next test's stub publishes its own port.
     */
    @After
    fun tearDown() = api.close()

    /**
     * Registers a bare PackageInfo, so QuataTor sees the app as installed.
     */
    private fun install(packageName: String) =
        shadowOf(activity.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    /**
     * Fails the test unless the call throws, and gives back the thrown error type.
     */
    private fun errorOf(call: suspend () -> Unit) =
        assertThrows(QuataTorException::class.java) { runBlocking { call() } }.errorType

    /**
     * Runs a call that must return, failing the test where it would wait for ever. It runs on another
     * thread, as Robolectric's clock stands still for timeouts on this one.
     */
    private fun <T> returning(call: suspend () -> T): T =
        CompletableFuture.supplyAsync { runBlocking { call() } }.get(10, TimeUnit.SECONDS)

    /** Takes back what setClientKey or setActivity set, as before an app's first call. */
    private fun unset(field: String) =
        QuataTor::class.java.getDeclaredField(field).also { it.isAccessible = true }.set(QuataTor, null)

    /**
     * Uses the same name and mode as the store read back by launchTelegram and the session tests.
     */
    private fun prefs() = activity.getSharedPreferences("QuataTor", Context.MODE_PRIVATE)

    /** Starts a Telegram verification with the app installed and gives back the key that it stored. */
    private fun launchTelegram(): String {
        install(TELEGRAM)
        // No web fallback here, so the installed app must be the target.
        runBlocking { QuataTor.startVerification(callback, VerificationMethod.Telegram, false) }
        return prefs().getString("verification_key", null)!!
    }

    @Test
    fun initializeGivesBackTheClientsBody() = runBlocking<Unit> {
        assertEquals(CLIENT_KEY, JSONObject(QuataTor.initialize()).getString("clientKey"))
    }

    @Test
    fun initializeTellsAnUnknownKeyFromAServerThatIsDown() {
        QuataTor.setClientKey("unknown")
        val rejected = assertThrows(QuataTorException::class.java) { runBlocking { QuataTor.initialize() } }
        assertEquals(ErrorType.Client, rejected.errorType)
        assertEquals("Invalid client key, please check your client key", rejected.message)
        QuataTor.setClientKey(CLIENT_KEY)
        // The override answers every route with this status for the rest of this test.
        api.status = 503
        assertEquals(ErrorType.Server, errorOf { QuataTor.initialize() })
        api.status = 400
        assertEquals(ErrorType.Client, errorOf { QuataTor.initialize() })
    }

    @Test
    fun startVerificationOpensTheDeepLinkInTheMessengerApp() {
        val key = launchTelegram()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(TELEGRAM, intent.`package`)
        assertEquals("tg", intent.data!!.scheme)
        // The stub's Telegram link carries the new key as "start", so this ties the launched link
        // to the stored key.
        assertEquals(key, intent.data!!.getQueryParameter("start"))
    }

    @Test
    fun startVerificationFallsBackToTheWebAndRejectsSms() {
        // Telegram is not installed in this test, so with fallback allowed the intent opens the
        // web page with no package set.
        runBlocking { QuataTor.startVerification(callback, VerificationMethod.Telegram, true) }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VerificationMethod.Telegram.fallbackUrl, intent.dataString)
        assertNull(intent.`package`)
        // SmsOtp is thrown at once, not reported through the callback.
        assertEquals(ErrorType.InvalidVerificationMethod, errorOf {
            QuataTor.startVerification(callback, VerificationMethod.SmsOtp, true)
        })
    }

    @Test
    fun startPhoneNumberVerificationGivesBackTheKey() {
        val key = returning { QuataTor.startPhoneNumberVerification(callback, "+15550100001") }
        // confirm throws unless the key is pending in the stub, so this proves a real created key
        // came back.
        api.confirm(key!!)
        // The stub answers 400 to sms without a phone number: the call returns null and the
        // callback gets one Client failure.
        assertNull(returning { QuataTor.startPhoneNumberVerification(callback, "") })
        assertEquals(listOf(ErrorType.Client), callback.failures)
    }

    @Test
    fun startVerificationReturnsAfterTheApiRejectsTheClientKeyOrRedirects() {
        QuataTor.setClientKey("unknown")
        returning { QuataTor.startVerification(callback, VerificationMethod.Telegram, true) }
        api.status = 300
        returning { QuataTor.startVerification(callback, VerificationMethod.Telegram, true) }
        // A 401 gives Client and a 300 gives Unknown; both go to the callback, and neither call
        // throws or hangs.
        assertEquals(listOf(ErrorType.Client, ErrorType.Unknown), callback.failures)
    }

    @Test
    fun startVerificationReportsAMissingAppWithoutFallback() {
        runBlocking { QuataTor.startVerification(callback, VerificationMethod.WhatsApp, false) }
        // WhatsApp is not installed and no fallback is allowed, so the callback gets the failure
        // and nothing is thrown.
        assertEquals(listOf(ErrorType.AppNotInstalled), callback.failures)
    }

    @Test
    fun callsBeforeSetupSayWhatIsMissing() {
        unset("clientKey")
        assertEquals(ErrorType.ClientKeyNotSet, errorOf { QuataTor.initialize() })
        // Unset in this order, so each call meets exactly one missing value: first the key, then
        // the activity.
        unset("activityRef")
        assertEquals(ErrorType.ActivityNotSet, errorOf { QuataTor.resumeSession(callback) })
    }

    @Test
    fun startVerificationByMethodNameLaunchesTheGivenLink() {
        install(WHATSAPP)
        // The given link and key are used without calling the API; "whatsapp" selects the package.
        QuataTor.startVerificationByMethodName(callback, "https://wa.me/1?text=given", "given", "whatsapp", false)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("https://wa.me/1?text=given", intent.dataString)
        assertEquals(WHATSAPP, intent.`package`)
    }

    @Test
    fun startVerificationByMethodNameRejectsBadNamesLinksAndMissingApps() {
        fun start(link: String, name: String) = errorOf {
            QuataTor.startVerificationByMethodName(callback, link, "key", name, false)
        }
        assertEquals(ErrorType.NotFoundVerificationMethod, start("tg://resolve", "signal"))
        // The method name is valid but the http link is rejected; the stub itself gives https
        // links.
        assertEquals(ErrorType.InvalidDeepLink, start("http://wa.me/1", "whatsapp"))
        // Telegram is not installed in this test.
        assertEquals(ErrorType.AppNotInstalled, start("tg://resolve", "telegram"))
    }

    @Test
    fun onResumeDeliversTheTokenOnce() = runBlocking {
        // The key is confirmed before resuming, so the token endpoint returns a non-null token.
        val token = api.confirm(launchTelegram())
        QuataTor.onResume()
        // The second resume must deliver neither a token nor a failure.
        QuataTor.onResume()
        assertEquals(listOf(token), callback.tokens)
        assertEquals(emptyList<ErrorType>(), callback.failures)
    }

    @Test
    fun onResumeFailsWhileTheKeyIsUnconfirmed() = runBlocking {
        // Without confirm the stub returns a null token.
        launchTelegram()
        QuataTor.onResume()
        assertEquals(listOf(ErrorType.VerificationFailed), callback.failures)
    }

    @Test
    fun resumeSessionDeliversTheTokenAfterARestart() = runBlocking {
        val token = api.confirm(launchTelegram())
        // A fresh activity stands for a restart; the preferences belong to the application, so the
        // stored key is still found.
        QuataTor.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        QuataTor.resumeSession(callback)
        assertEquals(listOf(token), callback.tokens)
    }

    @Test
    fun resumeSessionFindsNoSessionOlderThanNinetySeconds() = runBlocking {
        prefs().edit().putString("verification_key", api.confirm(launchTelegram()))
            .putLong("verification_key_timestamp", System.currentTimeMillis() - 91_000).commit()
        QuataTor.resumeSession(callback)
        assertEquals(listOf(ErrorType.ActiveSessionNotFound), callback.failures)
    }

    private companion object {
        const val CLIENT_KEY = "client-1"
        /**
         * Match the packageName values in VerificationMethod.
         */
        const val TELEGRAM = "org.telegram.messenger"
        const val WHATSAPP = "com.whatsapp"
    }
}
