/*
 * An exception whose errorType tells callers which kind of failure occurred.
 */
package quatator.sdk

class QuataTorException(message: String, val errorType: ErrorType) : Exception(message)
