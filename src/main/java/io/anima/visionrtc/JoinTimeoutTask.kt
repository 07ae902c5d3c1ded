/*
 * Rejects a join that is still pending after the timeout, then closes the module; the identity
 * check skips joins already settled or replaced.
 */
package io.anima.visionrtc

import expo.modules.kotlin.Promise

internal class JoinTimeoutTask(private val module: AnimaVisionRtcModule, private val promise: Promise) : Runnable {
  override fun run() {
    if (module.join === promise) {
      module.join?.reject("RTC_JOIN_TIMEOUT", "Call connection timed out", null)
      module.join = null
      module.close()
    }
  }
}
