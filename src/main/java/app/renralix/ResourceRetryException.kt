/*
 * Coded error with an optional retry delay in milliseconds, or null.
 */
package app.renralix

internal class ResourceRetryException(
    val code: String,
    val safeMessage: String,
    val retryAfterMillis: Long?,
) : Exception(safeMessage)
