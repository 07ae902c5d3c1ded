/*
 * Tracks each user's current video and audio stream ids in separate maps; leave drops both for one
 * user, and clear drops all.
 */
package io.anima.visionrtc

class RemoteStreamRegistry {
  private val video = mutableMapOf<String, String>()
  private val audio = mutableMapOf<String, String>()

  fun publish(user: String, stream: String, isVideo: Boolean, published: Boolean) {
    val target = if (isVideo) video else audio
    // Unpublishing removes the entry only when it names the recorded stream, so a stale unpublish
    // never erases a newer stream.
    if (published) target[user] = stream else if (target[user] == stream) target.remove(user)
  }

  fun video(user: String): String? = video[user]
  fun audio(user: String): String? = audio[user]
  fun leave(user: String) {
    video.remove(user)
    audio.remove(user)
  }

  fun clear() {
    video.clear()
    audio.clear()
  }
}
