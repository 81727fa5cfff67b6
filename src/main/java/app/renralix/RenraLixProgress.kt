/*
 * Progress snapshot for callbacks; null fields are logged as unknown.
 */
package app.renralix

data class RenraLixProgress(
    val requestId: String,
    val phase: String,
    val completedBytes: Long?,
    val totalBytes: Long?,
    val attempt: Int?,
)
