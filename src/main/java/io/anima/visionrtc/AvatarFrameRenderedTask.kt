/*
 * Announces the rendered avatar video only when the renderer's avatar stream shows its first frame
 * while an avatar socket exists.
 */
package io.anima.visionrtc

import com.ss.bytertc.engine.data.StreamInfo

internal class AvatarFrameRenderedTask(private val streamInfo: StreamInfo?, private val module: AnimaVisionRtcModule, private val streamId: String?) : Runnable {
  override fun run() {
    if (streamInfo?.userId == module.renderer && streamId == AnimaVisionRtcModule.avatarStreamId && module.avatarSocket != null) module.announceAvatarVideo(module.avatarVideo.render())
  }
}
