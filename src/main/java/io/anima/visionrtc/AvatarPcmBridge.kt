/*
 * Copies a writable buffer's remaining bytes without moving its position and hands them to send.
 * The region is zeroed only if send accepts; otherwise the buffer is left untouched.
 */
package io.anima.visionrtc

import java.nio.ByteBuffer

object AvatarPcmBridge {
  fun forward(buffer: ByteBuffer, send: (ByteArray) -> Boolean): Boolean {
    if (buffer.isReadOnly || !buffer.hasRemaining()) return false
    val read = buffer.slice()
    val pcm = ByteArray(read.remaining())
    read.get(pcm)
    if (!send(pcm)) return false
    val clear = buffer.slice()
    while (clear.hasRemaining()) clear.put(0)
    return true
  }
}
