/*
 * Mutes or unmutes capture from the Boolean first argument and resolves the promise with the
 * engine's return value.
 */
package io.anima.visionrtc

import expo.modules.kotlin.Promise

internal class MuteAudioCaptureFunction : (Array<out Any?>, Promise) -> Unit {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    // A non-Boolean first argument throws here before the promise is settled.
    val muted = args[0] as Boolean
    // Resolves null when no engine exists.
    promise.resolve(AnimaVisionRtcModule.engine?.muteAudioCapture(muted))
  }

}
