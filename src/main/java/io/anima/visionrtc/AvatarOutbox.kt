/*
 * Keeps outgoing audio and text messages in a first-in, first-out queue. Both kinds share a
 * 150-message cap, but only audio counts toward the 48,000-byte budget, and pop and clear release
 * that budget.
 */
package io.anima.visionrtc

import java.util.ArrayDeque

class AvatarOutbox {
  companion object {
    private const val MESSAGES = 150
    private const val BYTES = 48_000
  }

  sealed class Message {
    data class Audio(val bytes: ByteArray) : Message()
    data class Text(val value: String) : Message()
  }

  private val messages = ArrayDeque<Message>()
  private var bytes = 0

  fun audio(pcm: ByteArray, transportBytes: Long): Boolean {
    // transportBytes counts against the budget but is never added to bytes; e.g. 40,000 queued
    // plus 6,000 PCM plus 3,000 transport is 49,000, so the chunk is rejected.
    if (pcm.isEmpty() || pcm.size % 2 != 0 || messages.size >= MESSAGES || bytes + pcm.size + transportBytes > BYTES) return false
    messages.add(Message.Audio(pcm))
    bytes += pcm.size
    return true
  }

  fun text(value: String): Boolean {
    if (messages.size >= MESSAGES) return false
    messages.add(Message.Text(value))
    return true
  }

  fun pop(): Message? = messages.poll()?.also {
    if (it is Message.Audio) bytes -= it.bytes.size
  }

  fun clear() {
    messages.clear()
    bytes = 0
  }
}
