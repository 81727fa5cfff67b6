/*
 * Sends each ResourceProgress as a map on the module's progress event. Because it is a function
 * type, it can be handed straight to the installer as the callback.
 */
package app.renralix

class ProgressListener(
  private val module: RenraLixModule
): (ResourceProgress) -> Unit {
  fun sendProgress(progress: ResourceProgress) {
    val payload = buildMap<String, Any?> {
      put("requestId", progress.requestId)
      put("phase", progress.phase)
      // Null optional fields are left out of the map, and byte counts are sent as doubles.
      progress.completedBytes?.let { put("completedBytes", it.toDouble()) }
      progress.totalBytes?.let { put("totalBytes", it.toDouble()) }
      progress.attempt?.let { put("attempt", it) }
    }

    module.sendEvent(module.eventName, payload)
  }

  override fun invoke(progress: ResourceProgress) {
    sendProgress(progress)
  }

}
