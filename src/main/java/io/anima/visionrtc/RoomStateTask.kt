/*
 * Settles the pending join from a room state. State 0 resolves it. A negative state rejects it and
 * emits onFailure with that code. A positive state changes nothing.
 */
package io.anima.visionrtc

internal class RoomStateTask(private val state: Int, private val module: AnimaVisionRtcModule) : Runnable {
  override fun run() {
    if (state == 0) {
      module.join?.resolve(null)
      module.join = null
    } else if (state < 0) {
      module.join?.reject("RTC_JOIN_FAILED_$state", "Could not join call", null)
      module.join = null
      module.sendEvent("onFailure", mapOf("code" to "RTC_JOIN_FAILED_$state"))
    }
  }
}
