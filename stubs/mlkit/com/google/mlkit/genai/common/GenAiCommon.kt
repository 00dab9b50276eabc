package com.google.mlkit.genai.common

/*
 * STAND-IN for ML Kit GenAI's common types (com.google.mlkit:genai-common), which the Maven
 * registry does not serve. Only the members the app and the first commit's GenAI files call are
 * here.
 */

/** Feature status codes as the GenAI clients report them. */
object FeatureStatus {
    const val UNAVAILABLE = 0
    const val DOWNLOADABLE = 1
    const val DOWNLOADING = 2
    const val AVAILABLE = 3
}

/** Progress events of a feature download. */
sealed class DownloadStatus {
    data class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    data class DownloadProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus() {
        override fun toString() = "DownloadCompleted"
    }
    data class DownloadFailed(val e: GenAiException) : DownloadStatus()
}

/** Error raised by a GenAI client, with one of the [ErrorCode] values. */
class GenAiException(message: String, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    object ErrorCode {
        const val NOT_AVAILABLE = 8
        const val INVALID_INPUT = 9
    }
}

/** Receives the text of a streamed answer piece by piece, as it is generated. */
fun interface StreamingCallback {
    fun onNewText(text: String)
}
