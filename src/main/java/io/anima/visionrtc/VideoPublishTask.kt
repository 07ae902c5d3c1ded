/*
 * Like AudioPublishTask, this records the stream in module.streams. For the renderer with an
 * avatar socket open, publishing subscribes the avatar, while unpublishing unsubscribes the video
 * and clears its remote canvas.
 */
package io.anima.visionrtc

import com.ss.bytertc.engine.data.StreamInfo

internal class VideoPublishTask(
  private val streamInfo: StreamInfo?,
  private val streamId: String?,
  private val module: AnimaVisionRtcModule,
  private val isPublish: Boolean,
) : Runnable {
  override fun run() {
    val uid = streamInfo?.userId ?: return
    // Screen shares and streams without an id are ignored.
    if (streamId == null || streamInfo.isScreen) {
      return
    }

    module.streams.publish(uid, streamId, true, isPublish)
    if (uid != module.renderer || module.avatarSocket == null) {
      return
    }

    if (isPublish) {
      module.subscribeAvatar()
    } else {
      module.room?.subscribeStreamVideo(streamId, false)
      AnimaVisionRtcModule.engine?.setRemoteVideoCanvas(streamId, null)
    }
  }
}
