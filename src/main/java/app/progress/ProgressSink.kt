package app.progress

import cf.C_2

import tf.E_2
import tf.h_2
import tf.m_2

/** Forwards writes to the wrapped sink and reports the running byte count. */
internal class ProgressSink(
    sink: E_2,
    private val requestBody: C_2,
    private val progressListener: ProgressListener
) : m_2(sink) {

    private var bytesWritten: Long = 0

    override fun write(source: h_2, byteCount: Long) {
        super.write(source, byteCount)
        bytesWritten += byteCount
        // Reported total is cumulative, counted only after the wrapped sink accepts the bytes, so
        // a failing write reports nothing.
        progressListener.onProgress(bytesWritten, requestBody.a())
    }
}
