package app.progress

import cf.C_2

import tf.i_2
import tf.s_2

/** Wraps a request body and reports upload progress while it is written. */
class ProgressRequestBody(
    private val requestBody: C_2,
    private val progressListener: ProgressListener
) : C_2() {

    override fun a() = requestBody.a()

    override fun b() = requestBody.b()

    override fun e(sink: i_2) {
        val progressSink = ProgressSink(sink, this, progressListener)
        val bufferedSink: i_2 = s_2.c(progressSink)
        requestBody.e(bufferedSink)
        // The buffered sink holds written bytes until flushed; without this the final chunk may
        // never reach the wrapped sink or be counted.
        bufferedSink.flush()
    }
}
