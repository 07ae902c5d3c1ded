/*
 * Receives engine-wide callbacks and turns them into module events. Errors become onFailure codes,
 * and local audio reports become a 0..1 onLevel value. First rendered remote video frames are
 * passed to AvatarFrameRenderedTask through module.main. Remote audio reports only set
 * observedBotVolume, the first time the bot is heard while an avatar is active.
 */
package io.anima.visionrtc

import android.util.Log

import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.data.RemoteAudioPropertiesInfo
import com.ss.bytertc.engine.data.StreamInfo
import com.ss.bytertc.engine.data.VideoFrameInfo
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler

internal class EngineEventListener(private val module: AnimaVisionRtcModule) : IRTCEngineEventHandler() {
  override fun onError(error: Int) {
    module.sendEvent("onFailure", mapOf("code" to "RTC_ENGINE_$error"))
  }

  override fun onFirstRemoteAudioFrame(streamId: String?, info: StreamInfo?) {
    Log.i("AnimaAvatar", "First remote audio bot=" + (info?.userId == module.bot) + " renderer=" + (info?.userId == module.renderer) + " screen=" + info?.isScreen)
  }

  override fun onRemoteAudioPropertiesReport(reports: Array<out RemoteAudioPropertiesInfo>?, total: Int) {
    // Once observedBotVolume is true, later reports are skipped, and nothing is checked while no
    // avatar is active.
    if (!module.avatarActive || module.observedBotVolume) return
    reports?.forEach {
      // A linear volume above 5 counts as audible, and a missing value counts as 0; the return
      // inside the inline forEach exits the whole method.
      if (it.streamInfo?.userId == module.bot && (it.audioPropertiesInfo?.linearVolume ?: 0) > 5) {
        module.observedBotVolume = true
        Log.i("AnimaAvatar", "Cloud agent audible while avatar active")
        return
      }
    }
  }

  override fun onLocalAudioPropertiesReport(reports: Array<out LocalAudioPropertiesInfo>?) {
    // Shifts the nonlinear volume by 60 and scales it onto 0..1; a missing report counts as -127.
    val level = (60 + if (reports != null && reports.isNotEmpty() && reports[0] != null && reports[0].audioPropertiesInfo != null) reports[0].audioPropertiesInfo.nonlinearVolume else -127) / 60.0
    // For example, a nonlinear volume of -30 gives 0.5, a missing report gives (60-127)/60 ≈
    // -1.12, which clamps to 0, and anything above 0 clamps to 1.
    module.sendEvent("onLevel", mapOf("level" to level.coerceIn(0.0, 1.0)))
  }

  override fun onFirstRemoteVideoFrameRendered(streamId: String?, streamInfo: StreamInfo?, frameInfo: VideoFrameInfo?) {
    // The avatar check runs later on module.main rather than inside this callback.
    module.main.post(AvatarFrameRenderedTask(streamInfo, module, streamId))
  }
}
