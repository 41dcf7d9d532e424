/*
 * Pairs a verification key with its deep link; either may be null.
 */
package quatator.sdk

data class VerificationData(val verificationKey: String?, val deepLink: String?)
