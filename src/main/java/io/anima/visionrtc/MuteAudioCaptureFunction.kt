package io.anima.visionrtc

import expo.modules.kotlin.Promise

internal class MuteAudioCaptureFunction : Function2<Array<out Any?>, Promise, Unit> {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val muted = promise as Boolean
    // Does nothing when no engine exists.
    AnimaVisionRtcModule.engine?.muteAudioCapture(muted)
  }

}
