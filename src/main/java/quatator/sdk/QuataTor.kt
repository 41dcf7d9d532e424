/*
 * A singleton object runs a verification flow against a remote HTTP API. Its shared state is a
 * client key, a weakly held Activity, the pending callback and the current verification key, so
 * setClientKey and setActivity must be called first. startVerification and
 * startPhoneNumberVerification POST to the create endpoint. The reply either hands a verification
 * key back to the caller, or opens a deep link in a messaging app or its web fallback and stores
 * the key in SharedPreferences with a timestamp. After that launch, onResume or resumeSession
 * exchange the key at the token endpoint and report through the callback, which is nulled once it
 * has reported. Every request uses HttpURLConnection on the calling thread, with no dispatcher
 * switch, so callers choose the thread.
 */
package quatator.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume

object QuataTor {
    /**
     * Sent as the "client-key" header by createVerification and initialize; ensureClientKeySet
     * throws while it is still null.
     */
    private var clientKey: String? = null
    /**
     * Callback of the flow in progress: each start call replaces it, and it is set to null after
     * it reports, so a later report in the same flow goes nowhere.
     */
    private var callBackListener: VerificationCallback? = null
    /**
     * A weak reference lets the Activity be collected; every activityRef.get()!! below relies on
     * ensureActivitySet having run first.
     */
    private lateinit var activityRef: WeakReference<Activity>
    /**
     * Key from the most recent launchDeepLink, read by onResume to fetch the token.
     */
    private var verificationKey: String? = null
    /**
     * Set just before the external app is started, and cleared by onResume, so each launch leads
     * to at most one token request.
     */
    private var awaitingDeepLinkReturn = false
    private fun ensureActivitySet() {
        // The isInitialized check comes first because reading an unset lateinit property throws
        // its own exception instead of a QuataTorException.
        if (!::activityRef.isInitialized || activityRef.get() == null) {
            throw QuataTorException(
                "Activity is null, Please first call init method",
                ErrorType.ActivityNotSet
            )
        }
    }

    private fun ensureClientKeySet() {
        if (clientKey == null) {
            throw QuataTorException(
                "clientKey is not initialized",
                ErrorType.ClientKeyNotSet
            )
        }
    }

    /**
     * Every failure here, including a non-2xx reply, comes out of getOrThrow as a
     * QuataTorException of type Unknown.
     */
    private suspend fun checkStatus(verificationKey: String): String {
        return try {
            val url = URL("https://api.quatator.com/v1/sdk/token")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("verification-key", verificationKey)

            // Reading responseCode sends the request. A null errorStream is swapped for an empty
            // stream so the reader always has input.
            val reader = BufferedReader(
                InputStreamReader(
                    if (connection.responseCode in 200..299) connection.inputStream
                    else connection.errorStream ?: "".byteInputStream()
                )
            )

            val response = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
                response.append("\n")
            }
            reader.close()

            if (connection.responseCode in 200..299) {
                val resObj = JSONObject(response.toString())
                // optString yields "" for an absent token, and fetchToken treats that, or the text
                // "null", as a failed verification.
                val token = resObj.optString("token")
                Result.success(token)
            } else {
                Result.failure(QuataTorException("Verification failed", ErrorType.Unknown))
            }
        } catch (e: Exception) {
            Result.failure(
                QuataTorException(
                    e.localizedMessage ?: e.message ?: "No Error Message",
                    ErrorType.Unknown
                )
            )
        }.getOrThrow()
    }

    private fun loadVerificationKey(): String? {
        ensureActivitySet()
        val prefs = activityRef.get()!!.getSharedPreferences("QuataTor", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val key = prefs.getString("verification_key", null)
        // A missing timestamp reads as 0, so the age equals the current epoch time, which is far
        // past the window, and the stored preferences are cleared.
        val timestamp = prefs.getLong("verification_key_timestamp", 0L)
        val ninetySeconds: Long = 90000

        // A stored key only counts as an active session for 90 seconds.
        return if (System.currentTimeMillis() - timestamp <= ninetySeconds) {
            key
        } else {
            // This clears every entry in the "QuataTor" preferences, not only the two
            // verification entries.
            editor.clear()
            editor.apply()
            null
        }
    }

    /**
     * Turns a verification key into exactly one callback report: a non-empty token other than
     * "null" goes to onSuccess, anything else to onFailure, and exceptions from checkStatus are
     * rewrapped as Unknown.
     */
    private suspend fun fetchToken(verificationKey: String) {
        try {
            val result = checkStatus(verificationKey)
            if (result.isNotEmpty() && result != "null") {
                callBackListener?.onSuccess(result)
            } else {
                callBackListener?.onFailure(
                    QuataTorException(
                        "Verification failed",
                        ErrorType.VerificationFailed
                    )
                )
            }
            // Clearing here stops a stale callback from receiving the result of a later flow.
            callBackListener = null
        } catch (e: Exception) {
            callBackListener?.onFailure(
                QuataTorException(
                    e.message.toString(),
                    ErrorType.Unknown
                )
            )
            callBackListener = null
        }
    }

    private fun isSupportedDeepLink(deepLink: String): Boolean {
        return try {
            deepLink.startsWith("tg") || deepLink.startsWith("whatsapp") || deepLink.startsWith("https://wa.me/")
        } catch (e: Exception) {
            false
        }
    }

    private fun launchDeepLink(
        deepLink: String,
        verificationKey: String,
        method: VerificationMethod,
        webFallback: Boolean
    ) {
        ensureActivitySet()
        if (!isSupportedDeepLink(deepLink)) {
            throw QuataTorException(
                "We do not support this deep link $deepLink",
                ErrorType.InvalidDeepLink
            )
        }
        this.verificationKey = verificationKey
        var isInstalled = false
        try {
            val pm = activityRef.get()!!.packageManager
            // getPackageInfo throws NameNotFoundException when the package is absent, which is how
            // installation is detected.
            pm.getPackageInfo(method.packageName!!, 0)
            isInstalled = true
        } catch (_: PackageManager.NameNotFoundException) {
            // With webFallback true, the exception is swallowed and isInstalled stays false, so
            // the fallback URL is opened below.
            if (!webFallback) throw QuataTorException(
                method.packageName + " app not installed",
                ErrorType.AppNotInstalled
            )
        }
        // Without the app installed, the method's web fallback is opened instead.
        val intentUri = if (isInstalled) Uri.parse(deepLink) else Uri.parse(method.fallbackUrl)
        val intent = Intent(Intent.ACTION_VIEW, intentUri).apply {
            if (isInstalled) {
                // Pinning the package sends the deep link straight to that app instead of letting
                // the system pick a handler.
                setPackage(method.packageName)
            }
        }
        // The key and its timestamp are saved before the app leaves the foreground, so
        // resumeSession can still find them if only the stored copy survives.
        saveVerificationKey(verificationKey)
        // Set before startActivity so that the onResume fired on return sees a launch is pending.
        awaitingDeepLinkReturn = true
        intent.data = intentUri
        activityRef.get()!!.startActivity(intent)
    }

    /**
     * Builds the create request and resumes the coroutine exactly once on every path. It returns
     * the verification key only when a phone number was given and no deep link came back;
     * otherwise it returns null and failures reach the callback.
     */
    private suspend fun createVerification(
        method: VerificationMethod,
        phoneNumber: String? = null,
        webFallback: Boolean = true
    ): String? {
        val body = JSONObject()
        body.put("methodName", method.methodName)
        // org.json removes a key put with a null value, so the body carries no phoneNumber entry
        // when none was given.
        body.put("phoneNumber", phoneNumber)
        body.put("platform", "Android")
        val jsonPayload = body.toString()
        // The block runs synchronously in the caller, so the blocking I/O happens on the caller's
        // thread; cancellation is not observed here.
        return suspendCancellableCoroutine { continuation ->
            try {
                val url = URL("https://api.quatator.com/v1/sdk/create")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("client-key", clientKey)
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                    val os = outputStream
                    os.write(jsonPayload.toByteArray())
                    os.flush()
                    os.close()
                }
                val responseStream = if (connection.responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream ?: "".byteInputStream()
                }
                val reader = BufferedReader(InputStreamReader(responseStream))
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                    response.append("\n")
                }
                reader.close()
                // Example: a 404 reply gives a Client failure with the message "Not Found, 404". A
                // code outside 2xx, 4xx and 5xx, such as a 3xx, throws and is reported as Unknown
                // by the catch below.
                when (connection.responseCode) {
                    in 200..299 -> {
                        val responseObj = JSONObject(response.toString())
                        val data = VerificationData(
                            verificationKey = responseObj.optString("verificationKey"),
                            deepLink = responseObj.optString("deepLink")
                        )
                        // A missing link comes back from optString as an empty string or as
                        // "null"; both count as missing.
                        val deepLinkMissing = data.deepLink.isNullOrEmpty() || data.deepLink == "null"
                        // With a phone number and no deep link, the verification key is handed back to the caller.
                        if (!phoneNumber.isNullOrEmpty() && deepLinkMissing) {
                            continuation.resume(data.verificationKey)
                        } else {
                            // Without a phone number, a reply lacking a deep link cannot go
                            // anywhere, so it is reported as a failure.
                            if (deepLinkMissing) throw QuataTorException(
                                "Something went wrong",
                                ErrorType.Unknown
                            )
                            // Exceptions from launchDeepLink, such as InvalidDeepLink or
                            // AppNotInstalled, are caught below and reach the callback.
                            launchDeepLink(data.deepLink!!, data.verificationKey!!, method, webFallback)
                            // The launch path resolves to null; the token arrives later through
                            // onResume.
                            continuation.resume(null)
                        }
                    }

                    in 400..499 -> {
                        callBackListener?.onFailure(
                            QuataTorException(
                                "${connection.responseMessage}, ${connection.responseCode}",
                                ErrorType.Client
                            )
                        )
                        callBackListener = null
                        continuation.resume(null)
                    }

                    in 500..599 -> {
                        callBackListener?.onFailure(
                            QuataTorException(
                                "${connection.responseMessage}, ${connection.responseCode}",
                                ErrorType.Server
                            )
                        )
                        callBackListener = null
                        continuation.resume(null)
                    }

                    else -> throw QuataTorException(
                        "Unexpected error: ${connection.responseMessage}, ${connection.responseCode}",
                        ErrorType.Unknown
                    )
                }

            } catch (e: Exception) {
                // A QuataTorException keeps its own ErrorType; any other exception is wrapped as
                // Unknown.
                callBackListener?.onFailure(
                    e as? QuataTorException ?: QuataTorException(
                        e.localizedMessage ?: e.message ?: "No Error Message",
                        ErrorType.Unknown
                    )
                )
                callBackListener = null
                continuation.resume(null)
            }
        }
    }

    private fun saveVerificationKey(key: String) {
        ensureActivitySet()
        val prefs = activityRef.get()!!.getSharedPreferences("QuataTor", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString("verification_key", key)
        // This timestamp starts the 90-second window that loadVerificationKey checks.
        editor.putLong("verification_key_timestamp", System.currentTimeMillis())
        editor.apply()
    }

    fun setClientKey(clientKey: String) {
        QuataTor.clientKey = clientKey
    }

    /**
     * The client-key and method checks throw straight to the caller, but errors during the request
     * go to the callback.
     */
    suspend fun startVerification(
        callback: VerificationCallback,
        method: VerificationMethod,
        webFallback: Boolean
    ) {
        ensureClientKeySet()
        if (method == VerificationMethod.SmsOtp) {
            throw QuataTorException(
                "Use `startPhoneNumberVerification` method instead",
                ErrorType.InvalidVerificationMethod
            )
        }
        callBackListener = callback
        // Without a phone number, createVerification can only resolve to null, so the result is
        // not used.
        createVerification(method, webFallback = webFallback)
    }

    /**
     * Sends the phone number with SmsOtp and returns the verification key that the API gives back.
     * On a failure the callback gets it and null is returned.
     */
    suspend fun startPhoneNumberVerification(
        callback: VerificationCallback,
        phoneNumber: String
    ): String? {
        ensureClientKeySet()
        callBackListener = callback
        return createVerification(VerificationMethod.SmsOtp, phoneNumber)
    }

    /**
     * Skips the create request and opens a deep link and key the caller already holds. Being
     * neither suspend nor wrapped in a catch, any exception from the lookup or from launchDeepLink
     * propagates to the caller.
     */
    fun startVerificationByMethodName(
        callback: VerificationCallback,
        deepLink: String,
        verificationKey: String,
        methodName: String, webFallback: Boolean
    ) {
        // The first enum entry whose methodName matches wins; a name with no match yields null.
        val method = VerificationMethod.entries.firstOrNull {
            it.methodName == methodName
        }

        if (method == null) {
            throw QuataTorException(
                "Verification method not found",
                ErrorType.NotFoundVerificationMethod
            )
        }
        callBackListener = callback
        launchDeepLink(deepLink, verificationKey, method, webFallback)
    }

    fun setActivity(activity: Activity) {
        // Must be called again whenever the Activity is recreated, since only a weak reference is
        // kept.
        activityRef = WeakReference(activity)
    }

    suspend fun onResume() {
        // Returns at once unless a launch is pending. The flag is cleared before the fetch, so
        // repeated onResume calls do not repeat the token request.
        if (!awaitingDeepLinkReturn) return
        awaitingDeepLinkReturn = false
        verificationKey?.let { fetchToken(it) }
    }

    suspend fun resumeSession(callback: VerificationCallback) {
        // Throws ActivityNotSet straight to the caller if no Activity is set; the callback is
        // assigned only after this.
        val verificationKey = loadVerificationKey()
        callBackListener = callback

        if (verificationKey != null) {
            fetchToken(verificationKey)
        } else {
            // The callback is called directly here because it has just been assigned and no flow
            // is running.
            callback.onFailure(
                QuataTorException(
                    "No active session found",
                    ErrorType.ActiveSessionNotFound
                )
            )
            callBackListener = null
        }
    }

    /**
     * Returns the raw body of the initialize endpoint, with a trailing newline, or throws a
     * QuataTorException through getOrThrow.
     */
    suspend fun initialize(): String {
        ensureClientKeySet()
        return try {
            val url = URL("https://api.quatator.com/v1/sdk/initialize")
            val connection = url.openConnection() as HttpURLConnection
            connection.setRequestProperty("client-key", clientKey)
            connection.requestMethod = "GET"
            connection.setRequestProperty("Content-Type", "application/json")

            val reader = BufferedReader(
                InputStreamReader(
                    if (connection.responseCode in 200..299) connection.inputStream
                    else connection.errorStream ?: "".byteInputStream()
                )
            )
            val response = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
                response.append("\n")
            }
            reader.close()
            when (connection.responseCode) {
                in 200..299 -> {
                    Result.success(response.toString())
                }

                // Kotlin's when takes the first matching branch, so 401 gets its own message
                // before the general 400..499 branch; for example, 403 gives "Forbidden, 403" as a
                // Client failure.
                401 -> {
                    Result.failure(
                        QuataTorException(
                            "Invalid client key, please check your client key",
                            ErrorType.Client
                        )
                    )
                }

                in 400..499 -> {
                    Result.failure(
                        QuataTorException(
                            "${connection.responseMessage}, ${connection.responseCode}",
                            ErrorType.Client
                        )
                    )
                }

                in 500..599 -> {
                    Result.failure(
                        QuataTorException(
                            "${connection.responseMessage}, ${connection.responseCode}",
                            ErrorType.Server
                        )
                    )
                }

                else -> {
                    Result.failure(
                        QuataTorException(
                            "Unexpected error: ${connection.responseMessage}, ${connection.responseCode}",
                            ErrorType.Unknown
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Result.failure(
                QuataTorException(
                    e.localizedMessage ?: e.message ?: "No Error Message",
                    ErrorType.Unknown
                )
            )
        }.getOrThrow()
    }
}
