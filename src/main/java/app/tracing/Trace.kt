/*
 * Trace sections defer their output. A TraceSection collects key and value args and, on end,
 * passes its name with those args to TraceSink.beginAsync. A NoOpSection ignores args and calls
 * TraceSink.endAsync on end. The enabled flag only decides whether the args are appended.
 */
package app.tracing

object Trace {
  @JvmField
  var enabled = false

  abstract class Section {
    abstract fun addArg(key: String, value: Any): Section
    abstract fun end()
  }

  private class TraceSection(private val traceId: Long, private val sectionName: String) : Section() {
    private val args = mutableListOf<String>()

    override fun addArg(key: String, value: Any): Section {
      formatArg(key, value.toString())
      return this
    }

    override fun end() {
      // For example, the name "load" with args a=1 and b=2 becomes "load (a: 1, b: 2)" when
      // enabled, and just "load" otherwise.
      TraceSink.beginAsync(traceId, "$sectionName${if (enabled && args.isNotEmpty()) " (${args.joinToString(", ")})" else ""}")
    }

    private fun formatArg(key: String, value: String) {
      args.add("$key: $value")
    }

  }

  private class NoOpSection(private val traceId: Long) : Section() {
    override fun addArg(key: String, value: Any): Section {
      return this
    }

    override fun end() {
      TraceSink.endAsync(traceId)
    }
  }

  /**
   * Returns a section that emits its begin marker, with any collected arguments, when [Section.end] is called.
   */
  @JvmStatic
  fun beginSection(traceId: Long, sectionName: String): Section {
    return TraceSection(traceId, sectionName)
  }

  @JvmStatic
  fun beginNoOpSection(traceId: Long): Section {
    return NoOpSection(traceId)
  }
}
