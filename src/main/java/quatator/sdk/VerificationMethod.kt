package quatator.sdk

/**
 * methodName is sent to the API; packageName is the messenger app that the deep link opens, and
 * fallbackUrl the web page opened when that app is missing.
 */
enum class VerificationMethod(
    val methodName: String,
    val packageName: String?,
    val fallbackUrl: String?
) {
    Telegram("telegram", "org.telegram.messenger", "https://web.telegram.org"),
    WhatsApp("whatsapp", "com.whatsapp", "https://web.whatsapp.com"),
    SmsOtp("sms", null, null)
}
