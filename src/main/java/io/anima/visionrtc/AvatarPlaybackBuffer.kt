/*
 * Holds a byte queue of at most 9,600 bytes that stores appended PCM and drains it into caller
 * buffers, padding with zeros when it runs dry.
 */
package io.anima.visionrtc

import java.nio.ByteBuffer
import java.util.ArrayDeque

class AvatarPlaybackBuffer {
  companion object {
    private const val MAX_BYTES = 9_600
  }

  private val bytes = ArrayDeque<Byte>()

  fun append(pcm: ByteArray): Boolean {
    // Appends are all-or-nothing: odd lengths and chunks that would overflow the cap are dropped
    // whole.
    if (pcm.size % 2 != 0 || bytes.size + pcm.size > MAX_BYTES) return false
    for (value in pcm) bytes.add(value)
    return true
  }

  fun replace(buffer: ByteBuffer): Boolean {
    if (buffer.isReadOnly || buffer.remaining() % 2 != 0) return false
    val target = buffer.slice()
    // Fills from the buffer's position to its limit without moving the position.
    while (target.hasRemaining()) target.put(bytes.poll() ?: 0)
    return true
  }

  fun clear() = bytes.clear()
}
