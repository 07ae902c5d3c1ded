/*
 * Stops capture and reports RTC_BACKGROUND, but does nothing once the shared engine is gone.
 */
package io.anima.visionrtc

internal class BackgroundFailureTask(private val module: AnimaVisionRtcModule) : Runnable {
  override fun run() {
    if (AnimaVisionRtcModule.engine == null) return
    module.captureOff()
    module.sendEvent("onFailure", mapOf("code" to "RTC_BACKGROUND"))
  }
}
