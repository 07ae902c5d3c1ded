/*
 * Posted through module.main by RoomEventListener, this applies a remote user's audio publish or
 * unpublish. It ignores screen streams and streams without an id, records the rest in
 * module.streams and sets the bot's playback volume. For the renderer it either subscribes the
 * avatar or drops the audio subscription.
 */
package io.anima.visionrtc

import android.util.Log

import com.ss.bytertc.engine.data.StreamInfo

internal class AudioPublishTask(
  private val streamInfo: StreamInfo?,
  private val module: AnimaVisionRtcModule,
  private val isPublish: Boolean,
  private val streamId: String?,
) : Runnable {
  override fun run() {
    val uid = streamInfo?.userId ?: return
    Log.i("AnimaAvatar", "Audio publication bot=" + (uid == module.bot) + " renderer=" + (uid == module.renderer) + " screen=" + streamInfo.isScreen + " published=" + isPublish)
    if (streamId == null || streamInfo.isScreen) {
      return
    }

    module.streams.publish(uid, streamId, false, isPublish)
    if (uid == module.bot && isPublish) {
      AnimaVisionRtcModule.engine?.setRemoteAudioPlaybackVolume(streamId, 100)
    }

    // Only the renderer's stream matters past this point, and only while an avatar socket is open.
    if (uid != module.renderer || module.avatarSocket == null) {
      return
    }

    if (isPublish) {
      module.subscribeAvatar()
    } else {
      module.room?.subscribeStreamAudio(streamId, false)
    }
  }
}
