/*
 * Checks the realtime audio module from end to end on Robolectric. A ShadowAudioRecord source
 * feeds a 440 Hz tone, and every AudioTrack write is collected into written. Capture needs start,
 * which grants the microphone permission first. Results are read from settled promises and
 * recorded events, and every test ends with stopAsync.
 */
package io.anima.realtimeaudio

import android.Manifest
import android.media.AudioManager
import android.media.MediaFormat
import android.net.Uri
import io.anima.base64
import io.anima.bytes
import io.anima.events
import io.anima.host
import io.anima.settle
import io.anima.until
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AnimaRealtimeAudioModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = host(AnimaRealtimeAudioModule())
  /**
   * A thread-safe list, because AudioTrack listeners may append from another thread while the test
   * reads.
   */
  private val written = CopyOnWriteArrayList<ByteArray>()

  @Before
  fun feedTone() {
    var phase = 0.0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        // Sleeping size/16 ms paces reads like 16 kHz capture, so 320 samples take 20 ms.
        Thread.sleep(size / 16L)
        for (index in offset until offset + size) data[index] = (8000 * sin(phase)).toInt().toShort().also { phase += 2 * PI * 440 / 16000 }
        return size
      }
    })
    ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> written += bytes }
  }

  @After
  fun stop() {
    // This also runs in tests that never start capture, such as voice sample extraction, and its
    // result is not checked.
    host.settle("stopAsync")
  }

  private fun start() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // A null code means the promise resolved.
    assertEquals(null, host.settle("startAsync").code)
  }

  private fun frames() = host.events("onAudioFrame")

  @Test
  fun startStreamsMicFramesOnTheCallRouteAndStopRestoresIt() {
    // Before the permission is granted, start rejects with this message.
    assertEquals("microphone permission is not granted", host.settle("startAsync").message)
    val audio = app.getSystemService(AudioManager::class.java)!!
    start()
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertTrue(audio.isSpeakerphoneOn)
    until { frames().size >= 2 }
    val frame = frames().first()
    // 640 bytes are 320 16-bit samples.
    assertEquals(640, bytes(frame["base64"]).size)
    // The level is the tone's RMS scaled to full range: 8000 / 32767 / √2 ≈ 0.173.
    assertEquals(8000 / 32767.0 / sqrt(2.0), frame["level"] as Double, 0.005)
    host.settle("stopAsync")
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertFalse(audio.isSpeakerphoneOn)
  }

  @Test
  fun mutedOrSuppressedInputSendsSilentFrames() {
    start()
    for (name in listOf("setMutedAsync", "setInputSuppressedAsync")) {
      host.settle(name, true)
      // Clearing drops frames sent before the flag changed. The first frame after that is skipped,
      // as it may already have been in flight.
      host.events.clear()
      until { frames().size >= 3 }
      for (frame in frames().drop(1)) {
        assertTrue(bytes(frame["base64"]).all { it == 0.toByte() })
        assertEquals(0.0, frame["level"])
      }
      // Resetting the flag stops the second pass from running while still muted.
      host.settle(name, false)
    }
  }

  @Test
  fun playbackReachesTheSpeakerAndFinishEndsIt() {
    // These two bytes are written before start and never reach the track, as the final comparison
    // shows.
    host.callSync("writePlayback", base64(byteArrayOf(9, 9)))
    start()
    // An empty payload adds nothing.
    host.callSync("writePlayback", "")
    host.callSync("writePlayback", base64(ByteArray(960) { 1 }))
    host.settle("writePlaybackAsync", base64(ByteArray(480) { 2 }))
    host.settle("finishPlaybackAsync")
    until { host.events("onPlaybackEnded").isNotEmpty() }
    // The speaker gets exactly the two chunks, in order, from the sync and the async write paths.
    assertArrayEquals(ByteArray(960) { 1 } + ByteArray(480) { 2 }, written.reduce { all, next -> all + next })
  }

  @Test
  fun flushDropsQueuedPlayback() {
    val release = CountDownLatch(1)
    // This second listener blocks the track's write until it is released. That holds the first
    // chunk in progress while the next one waits in the queue.
    ShadowAudioTrack.addAudioDataListener { _, _, _ -> release.await(5, TimeUnit.SECONDS) }
    start()
    host.callSync("writePlayback", base64(ByteArray(960) { 1 }))
    until { written.size == 1 }
    host.callSync("writePlayback", base64(ByteArray(480) { 2 }))
    // The flush drops the queued 480 bytes, so only the 960-byte write is ever seen.
    host.settle("flushPlaybackAsync")
    release.countDown()
    host.settle("finishPlaybackAsync")
    until { host.events("onPlaybackEnded").isNotEmpty() }
    assertEquals(listOf(960), written.map { it.size })
  }

  @Test
  fun extractVoiceSampleCopiesTheAacTrackIntoAnM4a() {
    // Each clip is a cache file served with one track of the given MIME type and 1500 bytes of
    // sample data.
    fun clip(name: String, mime: String) = Uri.fromFile(File(app.cacheDir, name).apply { writeText(name) }).also {
      val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, it), format, ByteArray(1500) { index -> index.toByte() })
    }
    val sample = host.settle("extractVoiceSampleAsync", clip("talk.mp4", MediaFormat.MIMETYPE_AUDIO_AAC).toString()).value as String
    assertTrue(sample, sample.startsWith("file://") && sample.endsWith(".m4a"))
    // The m4a holds exactly the track's sample bytes.
    assertArrayEquals(ByteArray(1500) { index -> index.toByte() }, File(Uri.parse(sample).path!!).readBytes())
    assertEquals("LOCAL_SAMPLE_REQUIRED", host.settle("extractVoiceSampleAsync", "https://example.com/talk.mp4").message)
    val silent = clip("silent.mp4", MediaFormat.MIMETYPE_VIDEO_AVC).toString()
    assertEquals("VIDEO_NEEDS_AAC_AUDIO", host.settle("extractVoiceSampleAsync", silent).message)
    // Exactly one anima-voice- file remains, so the two rejected calls leave none behind.
    assertEquals(1, app.cacheDir.listFiles { file -> file.name.startsWith("anima-voice-") }!!.size)
  }

  @Test
  fun failedMicReadSendsAudioError() {
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      // Every read returns -3, and the module reports this in one onAudioError event.
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) = -3
    })
    start()
    until { host.events("onAudioError").isNotEmpty() }
    assertEquals("microphone read failed (-3)", host.events("onAudioError").single()["message"])
  }
}
