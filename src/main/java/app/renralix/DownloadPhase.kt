/*
 * Sealed set of paid-resource request stages; describe() maps each stage to a fixed label.
 */
package app.renralix

/** 付费资源请求的处理阶段。 */
internal sealed interface DownloadPhase {
    /**
     * Exhaustive when: a new subtype won't compile until it gets a label.
     */
    fun describe(): String =
        when (this) {
            is Resource -> "loading-resource"
            is License -> "fetching-license"
            is Download -> "downloading"
            Developer -> "requesting-decryption"
        }

    data object Developer : DownloadPhase

    data class Resource(val id: Long) : DownloadPhase

    data class License(val id: Long) : DownloadPhase

    data class Download(private val id: Long) : DownloadPhase
}
