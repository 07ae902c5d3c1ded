/*
 * Turns interleaved little-endian 16-bit PCM at one of six rates into mono 16-bit PCM at 24 kHz.
 * It averages the channels and resamples through a 63-tap Hamming-windowed sinc filter split into
 * phases. Filter history and timing counters persist across convert calls, so consecutive chunks
 * stream continuously. A change of rate or channel count restarts them, and so does reset(), which
 * zeroes rate so the next convert rebuilds the filter.
 */
package io.anima.visionrtc

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin

class AvatarPcmConverter {
  private var rate = 0
  private var channels = 0
  private var divisor = 1
  private var coefficients = emptyArray<DoubleArray>()
  private val history = DoubleArray(63)
  private var cursor = 0
  private var inputIndex = 0L
  private var nextOutput = 0L

  fun reset() {
    rate = 0
    channels = 0
    history.fill(0.0)
    cursor = 0
    inputIndex = 0
    nextOutput = 0
  }

  fun convert(buffer: ByteBuffer, sampleRate: Int, channelCount: Int): ByteArray? {
    if (sampleRate !in setOf(8000, 16000, 24000, 32000, 44100, 48000) || channelCount !in 1..2 || !buffer.hasRemaining()) return null
    if (buffer.remaining() % (channelCount * 2) != 0) return null
    if (rate != sampleRate || channels != channelCount) {
      reset()
      rate = sampleRate
      channels = channelCount
      // Phases equal 24,000 divided by the gcd: 44,100 gives gcd 300 and 80 phases, 16,000 gives
      // 3, and 48,000 gives 1.
      divisor = gcd(sampleRate, 24_000)
      val phases = 24_000 / divisor
      // The cutoff, in cycles per input sample, drops below 0.45 when downsampling, and each
      // phase's taps are normalized to sum to one.
      val cutoff = min(1.0, 24_000.0 / rate) * 0.45
      coefficients = Array(phases) { phase ->
        val offset = phase.toDouble() / phases
        DoubleArray(history.size) { tap ->
          val x = tap - (history.size - 1) / 2.0 - offset
          val sinc = if (abs(x) < 1e-12) 2 * cutoff else sin(2 * Math.PI * cutoff * x) / (Math.PI * x)
          sinc * (0.54 - 0.46 * cos(2 * Math.PI * tap / (history.size - 1)))
        }.let { weights -> weights.map { it / weights.sum() }.toDoubleArray() }
      }
    }
    val input = buffer.slice().order(ByteOrder.LITTLE_ENDIAN)
    val frames = input.remaining() / (channels * 2)
    // Capacity is ceil(frames × 24,000 / rate) plus 2 for phase carry-over; e.g. 441 frames at
    // 44,100 Hz allow 242 samples.
    val limit = ((frames * 24_000L + rate - 1) / rate + 2).toInt()
    val output = ByteBuffer.allocate(limit * 2).order(ByteOrder.LITTLE_ENDIAN)
    repeat(frames) {
      var value = 0.0
      repeat(channels) { value += input.getShort() / channels.toDouble() }
      // At 24 kHz, samples pass straight through, truncated rather than rounded, and leave the
      // history and counters untouched.
      if (rate == 24_000) output.putShort(value.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
      else {
        history[cursor] = value
        // Input k sits at time k×24,000 and output j at time j×rate, and each output is emitted
        // once the newest input reaches its time; e.g. at 16 kHz, three inputs yield four outputs.
        while (nextOutput <= inputIndex * 24_000) {
          // The gap is below 24,000 and a multiple of the divisor, so it always indexes an
          // existing phase.
          val weights = coefficients[((inputIndex * 24_000 - nextOutput) / divisor).toInt()]
          var filtered = 0.0
          // Tap 0 reads the newest sample at cursor, walking backwards around the ring.
          repeat(history.size) { tap -> filtered += history[(cursor - tap + history.size) % history.size] * weights[tap] }
          output.putShort(round(filtered).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
          nextOutput += rate
        }
        cursor = (cursor + 1) % history.size
        inputIndex += 1
      }
    }
    return output.array().copyOf(output.position())
  }

  private fun gcd(left: Int, right: Int): Int = if (right == 0) left else gcd(right, left % right)
}
