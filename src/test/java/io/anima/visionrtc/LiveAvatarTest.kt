/*
 * Runs the live avatar feature against a ViduLiveServer on top of a connected call. Each test
 * starts from the call set up in @Before, with avatarServer pointed at the server and the bot's
 * audio stream published. Engine callbacks for streams, frames and rendering are fired by hand.
 * Effects on the server side are read from vidu.texts by message type and from vidu.binary.
 * Effects on the module side are read from events.
 */
package io.anima.visionrtc

import android.app.Activity
import android.view.ViewGroup
import com.ss.bytertc.engine.RTCEngine
import com.ss.bytertc.engine.data.AudioChannel
import com.ss.bytertc.engine.data.AudioSampleRate
import com.ss.bytertc.engine.data.StreamInfo
import com.ss.bytertc.engine.data.VideoFrameInfo
import com.ss.bytertc.engine.utils.AudioFrame
import io.anima.events
import io.anima.host
import io.anima.idle
import io.anima.settle
import io.anima.until
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import vidu.live.ViduLiveServer

@RunWith(RobolectricTestRunner::class)
class LiveAvatarTest {
  private val host = host(AnimaVisionRtcModule())
  /**
   * A new server is made for each test, and destroy closes it after the host.
   */
  private val vidu = ViduLiveServer()
  private lateinit var engine: RTCEngine

  @Before
  fun connect() {
    AnimaVisionRtcModule.avatarServer = vidu.address
    host.settle("connect", "app", "room", "user", "token", "bot")
    engine = RTCEngine.current()
    engine.room.handler.onUserPublishStreamAudio("bot-audio", StreamInfo("bot", false), true)
  }

  @After
  fun destroy() {
    host.destroy()
    idle()
    vidu.close()
  }

  private fun start() = host.call("startLiveAvatar", "live-1", "secret", "renderer", "bot")

  /**
   * It counts onAvatarReady events first, so a repeated start waits for a new event rather than an
   * old one.
   */
  private fun ready() = host.events("onAvatarReady").size.let { before -> start().also { until { host.events("onAvatarReady").size > before } } }

  private fun failed() = host.events("onAvatarFailure").map { it["rendererId"] }

  /**
   * Builds a little-endian 16-bit buffer from the samples and delivers it as that user's remote
   * audio.
   */
  private fun frame(user: String, rate: AudioSampleRate, channel: AudioChannel, samples: ShortArray) {
    val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    samples.forEach { pcm.putShort(it) }
    engine.audioFrameObserver.onRemoteUserAudioFrame("$user-audio", StreamInfo(user, false), AudioFrame(pcm.flip(), rate, channel))
  }

  @Test
  fun avatarBecomesReadyAndShowsTheRenderersVideo() {
    host.settle("close")
    // Closing first shows that startLiveAvatar rejects without a call. connect then brings the
    // call back for the rest of the test.
    assertEquals("No call", host.settle("startLiveAvatar", "live-1", "secret", "renderer", "bot").message)
    connect()
    ready()
    // A successful start sends exactly one type-1 message.
    assertEquals(1, vidu.texts(1).size)
    assertEquals(listOf("renderer"), host.events("onAvatarReady").map { it["rendererId"] })
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = host.createView(activity) as ViewGroup
    // remoteUserId is set before the view is attached, so it binds as the avatar surface.
    host.setProp(view, "remoteUserId", "renderer")
    activity.setContentView(view)
    engine.room.handler.onUserPublishStreamVideo("renderer-video", StreamInfo("renderer", false), true)
    engine.room.handler.onUserPublishStreamAudio("renderer-audio", StreamInfo("renderer", false), true)
    idle()
    // Once the looper runs, the renderer publishing its streams gets both of them subscribed.
    assertTrue(engine.room.subscribedVideo.contains("renderer-video") && engine.room.subscribedAudio.contains("renderer-audio"))
    assertSame(view.getChildAt(0), engine.remoteCanvases["renderer-video"]!!.renderView)
    // Subscribing alone sends no onAvatarVideo. It comes only after the first remote frame is
    // rendered.
    assertTrue(host.events("onAvatarVideo").isEmpty())
    engine.handler.onFirstRemoteVideoFrameRendered("renderer-video", StreamInfo("renderer", false), VideoFrameInfo())
    idle()
    assertEquals(listOf("renderer"), host.events("onAvatarVideo").map { it["rendererId"] })
  }

  @Test
  fun connInitIsRetriedWhileNotReadyAndAFailedAckOrClosedSocketFailsTheAvatar() {
    // The server answers the first type-1 message as not ready. 500 ms of looper time later there
    // is still no ready event. After another 500 ms the message is resent and succeeds, which
    // makes two.
    vidu.notReadyTries = 1
    start()
    until { vidu.texts(1).size == 1 }
    idle(500)
    assertTrue(host.events("onAvatarReady").isEmpty())
    idle(500)
    until { host.events("onAvatarReady").isNotEmpty() }
    assertEquals(2, vidu.texts(1).size)
    // A failed acknowledgement fails the avatar. Closing the server later fails the ready avatar
    // again, and both failures carry the renderer id.
    vidu.failAck = true
    start()
    until { failed().isNotEmpty() }
    vidu.failAck = false
    ready()
    vidu.close()
    until { failed().size == 2 }
    assertEquals(listOf("renderer", "renderer"), failed())
  }

  @Test
  fun theBotsAudioStreamsToTheServiceAt24kHzMono() {
    ready()
    // 960 shorts are 480 stereo frames, or 10 ms at 48 kHz. The left channel carries a ±4000
    // square wave with a 48-frame period, and the right channel is silent.
    val tone = ShortArray(960) { index -> if (index % 2 == 0) (if (index / 2 % 48 < 24) 4000 else -4000).toShort() else 0 }
    repeat(5) { frame("bot", AudioSampleRate.AUDIO_SAMPLE_RATE_48000, AudioChannel.AUDIO_CHANNEL_STEREO, tone) }
    // A frame from another user must not be forwarded.
    frame("someone", AudioSampleRate.AUDIO_SAMPLE_RATE_48000, AudioChannel.AUDIO_CHANNEL_STEREO, tone)
    until { vidu.binary.sumOf { it.size } >= 2400 }
    // After extra idling the total is exactly 2400 bytes: 50 ms at 24 kHz mono 16-bit, with
    // nothing from the other user.
    idle(100)
    assertEquals(2400, vidu.binary.sumOf { it.size })
    // The timing holds one entry per binary message, and now is within 1.0 of liveAvatarClock. A
    // second take returns an empty list, so taking clears the entries.
    val timing = host.settle("takeLiveAvatarAudioTiming").value as Map<*, *>
    assertEquals(vidu.binary.size, (timing["samples"] as List<*>).size)
    assertTrue((timing["samples"] as List<*>).all { (it as Map<*, *>)["source"] == true })
    assertEquals(host.callSync("liveAvatarClock") as Double, timing["now"] as Double, 1.0)
    assertEquals(emptyList<Any>(), (host.settle("takeLiveAvatarAudioTiming").value as Map<*, *>)["samples"])
  }

  @Test
  fun textAndInterruptReachTheService() {
    ready()
    host.settle("liveAvatarText", "Hello", true)
    host.settle("liveAvatarText", "Hel", false)
    // Only three messages of types 7, 9 and 10 arrive, in the order 9, 10, 7, so the blank text
    // sends none of them.
    host.settle("liveAvatarText", "  ", true)
    host.settle("interruptLiveAvatar")
    until { vidu.texts(7).isNotEmpty() }
    val texts = vidu.texts(7, 9, 10)
    assertEquals(listOf(9, 10, 7), texts.map { it.getInt("type") })
    assertEquals("Hello", texts[0].getJSONObject("payload").getJSONObject("text_msg").getString("content"))
  }

  @Test
  fun theRenderersAudioReplacesPlayback() {
    ready()
    engine.room.handler.onUserPublishStreamAudio("renderer-audio", StreamInfo("renderer", false), true)
    idle()
    // Three renderer samples of 1000, at 24 kHz mono, are buffered for playback.
    frame("renderer", AudioSampleRate.AUDIO_SAMPLE_RATE_24000, AudioChannel.AUDIO_CHANNEL_MONO, ShortArray(3) { 1000 })
    val playback = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
    repeat(5) { playback.putShort(7) }
    playback.flip()
    assertEquals(0, engine.audioProcessor.onProcessPlayBackAudioFrame(AudioFrame(playback, AudioSampleRate.AUDIO_SAMPLE_RATE_24000, AudioChannel.AUDIO_CHANNEL_MONO)))
    // The 5-sample playback frame is overwritten with 1000 three times (the little-endian bytes
    // -24, 3) and padded with zeros.
    assertArrayEquals(byteArrayOf(-24, 3, -24, 3, -24, 3, 0, 0, 0, 0), playback.array())
  }

  @Test
  fun stopHangsUpButBackgroundAndDestroyDoNot() {
    ready()
    engine.room.handler.onUserPublishStreamVideo("renderer-video", StreamInfo("renderer", false), true)
    idle()
    // Stopping sends a type-5 message, drops the renderer's video subscription and removes the
    // audio frame observer.
    host.settle("stopLiveAvatar")
    until { vidu.texts(5).isNotEmpty() }
    assertFalse(engine.room.subscribedVideo.contains("renderer-video"))
    assertNull(engine.audioFrameObserver)
    ready()
    host.settle("setCamera", true)
    // Going to the background also removes the observer, stops video and audio capture and reports
    // RTC_BACKGROUND.
    host.enterBackground()
    idle()
    assertNull(engine.audioFrameObserver)
    assertFalse(engine.videoCapture || engine.audioCapture)
    assertEquals(listOf("RTC_BACKGROUND"), host.events("onFailure").map { it["code"] })
    host.destroy()
    idle()
    assertNull(RTCEngine.current())
    // Extra idling after destroy confirms that neither the background step nor destroy sent
    // another type-5 message or an avatar failure.
    idle(100)
    assertEquals(1, vidu.texts(5).size)
    assertTrue(host.events("onAvatarFailure").isEmpty())
  }
}
