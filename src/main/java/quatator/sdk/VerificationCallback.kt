/*
 * Receives the outcome: a token on success, else the failing exception.
 */
package quatator.sdk

interface VerificationCallback {
    fun onSuccess(token: String)
    fun onFailure(exception: QuataTorException)
}
