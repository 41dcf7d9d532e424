/*
 * Lists the kinds of failure a QuataTorException carries, so callers can branch on the cause.
 */
package quatator.sdk

enum class ErrorType {
    ActivityNotSet,
    Unknown,
    VerificationFailed,
    InvalidDeepLink,
    AppNotInstalled,
    Client,
    Server,
    ClientKeyNotSet,
    InvalidVerificationMethod,
    NotFoundVerificationMethod,
    ActiveSessionNotFound
}
