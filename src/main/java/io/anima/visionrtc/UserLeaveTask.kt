/*
 * Fails the avatar if the renderer left while a socket was open, then drops that user's streams.
 */
package io.anima.visionrtc

internal class UserLeaveTask(private val uid: String?, private val module: AnimaVisionRtcModule) : Runnable {
  override fun run() {
    if (uid == module.renderer && module.avatarSocket != null) module.failAvatar()
    if (uid != null) module.streams.leave(uid)
  }
}
