/*
 * Mutes capture from the Boolean first argument and returns the engine result, or null without an
 * engine.
 */
package io.anima.visionrtc

internal class MuteAudioCaptureAsyncFunction : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
    val muted = args[0] as Boolean
    return AnimaVisionRtcModule.engine?.muteAudioCapture(muted)
  }

}
