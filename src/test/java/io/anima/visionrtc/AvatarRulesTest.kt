/*
 * Plain unit tests for the avatar helpers: PCM conversion to 24 kHz mono, the outbox's limits, the
 * playback buffer, video readiness and the remote stream registry.
 */
package io.anima.visionrtc

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AvatarRulesTest {
  @Test
  fun converterDownmixesAndResamplesTo24kHzMono() {
    // 4800 stereo frames at 48 kHz make 100 ms, with the same 1 kHz sine of amplitude 10_000 on
    // both channels.
    val input = ByteBuffer.allocate(4800 * 4).order(ByteOrder.LITTLE_ENDIAN)
    repeat(4800) { frame -> (10_000 * sin(2 * PI * 1000 * frame / 48_000)).toInt().toShort().let { input.putShort(it).putShort(it) } }
    val output = ByteBuffer.wrap(AvatarPcmConverter().convert(input.flip(), 48_000, 2)!!).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    // 100 ms at 24 kHz mono is 2400 samples.
    assertEquals(2400, output.remaining())
    val steady = (100 until 2400).map { output.get(it) / 10_000.0 }
    // Past the first 100 samples, the RMS of the normalized output stays near 1/√2, so downmixing
    // and resampling keep the tone's amplitude.
    assertEquals(1 / sqrt(2.0), sqrt(steady.sumOf { it * it } / steady.size), 0.02)
    // Null comes back for 6 bytes, which is not a whole number of 4-byte stereo frames, for a
    // 22_050 Hz rate, and for three channels.
    assertNull(AvatarPcmConverter().convert(ByteBuffer.allocate(6), 48_000, 2))
    assertNull(AvatarPcmConverter().convert(ByteBuffer.allocate(8), 22_050, 1))
    assertNull(AvatarPcmConverter().convert(ByteBuffer.allocate(8), 48_000, 3))
  }

  @Test
  fun outboxKeepsItsByteBudgetAndMessageLimit() {
    val outbox = AvatarOutbox()
    // The budget counts the second argument: 1000 + 47_000 fits, while 2 more would make 48_002,
    // and after pop 2 + 47_998 fits exactly. A 3-byte chunk is refused even with 0.
    assertTrue(outbox.audio(ByteArray(1000), 47_000))
    assertFalse(outbox.audio(ByteArray(2), 47_000))
    assertFalse(outbox.audio(ByteArray(3), 0))
    // With the audio chunk queued, 149 texts make 150 messages, and the next one is refused.
    repeat(149) { assertTrue(outbox.text("t$it")) }
    assertFalse(outbox.text("full"))
    assertEquals(1000, (outbox.pop() as AvatarOutbox.Message.Audio).bytes.size)
    assertTrue(outbox.audio(ByteArray(2), 47_998))
  }

  @Test
  fun playbackBufferRefusesOverflowWholeAndPadsWithZeros() {
    val buffer = AvatarPlaybackBuffer()
    // 9_000 bytes fit, but 602 more are refused whole, and none of them are kept.
    assertTrue(buffer.append(ByteArray(9_000) { 1 }))
    assertFalse(buffer.append(ByteArray(602) { 2 }))
    val target = ByteBuffer.allocate(9_604)
    // Replacing into a 9_604-byte target copies the 9_000 bytes and fills the other 604 with
    // zeros.
    assertTrue(buffer.replace(target))
    assertArrayEquals(ByteArray(9_000) { 1 } + ByteArray(604), target.array())
    assertFalse(buffer.replace(ByteBuffer.allocate(3)))
  }

  @Test
  fun avatarVideoIsReadyOnceAfterConnectAndRender() {
    val readiness = AvatarVideoReadiness()
    // Readiness is true only on the call that completes both connect and render. reset clears
    // both.
    assertFalse(readiness.render())
    assertTrue(readiness.connect())
    assertFalse(readiness.connect())
    readiness.reset()
    assertFalse(readiness.connect())
    assertTrue(readiness.render())
  }

  @Test
  fun aStaleUnpublishKeepsTheNewerStream() {
    val streams = RemoteStreamRegistry()
    streams.publish("renderer", "old", true, true)
    streams.publish("renderer", "new", true, true)
    streams.publish("renderer", "old", true, false)
    assertEquals("new", streams.video("renderer"))
    assertNull(streams.audio("renderer"))
    streams.publish("renderer", "new", true, false)
    assertNull(streams.video("renderer"))
  }
}
