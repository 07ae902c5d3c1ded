// The host's part, as a React Native app with Expo would play it, under Robolectric with the
// stand-ins: `mvn -B -q -Pexample test` prints one short session of each module.
package io.anima.example

import android.Manifest
import android.app.Activity
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.ss.bytertc.engine.RTCEngine
import com.ss.bytertc.engine.data.AudioChannel
import com.ss.bytertc.engine.data.AudioPropertiesInfo
import com.ss.bytertc.engine.data.AudioSampleRate
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.data.StreamInfo
import com.ss.bytertc.engine.data.VideoFrameInfo
import com.ss.bytertc.engine.utils.AudioFrame
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.modules.Module
import io.anima.visionrtc.AnimaVisionRtcModule
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import vidu.live.ViduLiveServer

/**
 * Drives each module listed in the module config through one scripted session under Robolectric,
 * and prints every call result and event instead of asserting on them.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleSession {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun session() {
    // The path is relative to the working directory, so the run must start where
    // expo-module.config.json sits. The android.modules entries are fully qualified class names.
    val config = JSONObject(File("expo-module.config.json").readText())
    val modules = config.getJSONObject("android").getJSONArray("modules")
    val hosts = (0 until modules.length()).associate { index ->
      val module = Class.forName(modules.getString(index)).getConstructor().newInstance() as Module
      val host = ModuleHost(module, AppContext(app))
      // Events are printed as they arrive, tagged with the module's definition name, and
      // show(body) shortens base64 payloads to a byte count.
      host.onEvent = { name, body -> println("${host.definition.name} event $name ${show(body)}") }
      // The map is keyed by definition name, so the getValue calls below throw if the config lacks
      // either module.
      host.definition.name to host
    }
    audio(hosts.getValue("AnimaRealtimeAudio"))
    vision(hosts.getValue("AnimaVisionRtc"))
  }

  private fun audio(host: ModuleHost) {
    // Without this grant, startAsync rejects, as the audio module test checks.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    var phase = 0.0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        // Sleeping size/16 ms paces reads like a 16 kHz microphone, so 320 samples take 20 ms.
        Thread.sleep(size / 16L)
        // Each sample advances the phase by 2π·440/16000, which gives a 440 Hz sine of amplitude
        // 8000 that continues across reads.
        for (index in offset until offset + size) data[index] = (8000 * sin(phase)).toInt().toShort().also { phase += 2 * PI * 440 / 16000 }
        return size
      }
    })
    show(host, "startAsync")
    // Three frames show that capture is flowing before muting.
    until { host.events.count { it.first == "onAudioFrame" } >= 3 }
    show(host, "setMutedAsync", true)
    // Odd bytes hold ±0x20 and even bytes 0, and the sign flips every 48 bytes. Read as 16-bit
    // little-endian samples, the 4800 bytes are 2400 samples of a ±8192 square wave with a
    // 24-sample half period.
    val tone = ByteArray(4800) { index -> if (index % 2 == 1) (if (index % 96 < 48) 0x20 else -0x20).toByte() else 0 }
    // writePlayback is synchronous, so its return value prints directly instead of through a
    // promise.
    println("AnimaRealtimeAudio writePlayback ${host.callSync("writePlayback", Base64.encodeToString(tone, Base64.NO_WRAP))}")
    // Finishing is what lets onPlaybackEnded follow once the queued audio has played.
    show(host, "finishPlaybackAsync")
    until { host.events.any { it.first == "onPlaybackEnded" } }
    val video = File(app.cacheDir, "clip.mp4").apply { writeText("video") }
    val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1)
    // The file only gives the URI a real path. ShadowMediaExtractor serves a 2048-byte AAC track
    // for it, and extraction copies that track.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.fromFile(video)), aac, ByteArray(2048) { it.toByte() })
    val sample = show(host, "extractVoiceSampleAsync", Uri.fromFile(video).toString())
    // The promise value is a file URI, and the length of its path's file shows how many bytes
    // reached the sample.
    println("AnimaRealtimeAudio voice sample ${File(Uri.parse(sample.value as String).path!!).length()} bytes")
    show(host, "stopAsync")
  }

  private fun vision(host: ModuleHost) {
    // use closes the server when the session ends, even if a step throws.
    ViduLiveServer().use { vidu ->
      AnimaVisionRtcModule.avatarServer = vidu.address
      show(host, "connect", "app", "room", "user", "token", "bot")
      // RTCEngine.current() exposes the engine that connect created, so the script can fire its
      // callbacks by hand.
      val engine = RTCEngine.current()
      val room = engine.room
      val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
      // Setting the view as content attaches it, which binds it as the local preview. The next
      // line prints whether the local canvas got a render view.
      activity.setContentView(host.createView(activity))
      println("AnimaVisionRtc preview bound ${engine.localCanvas?.renderView != null}")
      show(host, "setCamera", true)
      // Marks the bot's audio stream as published, as the setup in LiveAvatarTest does before an
      // avatar starts.
      room.handler.onUserPublishStreamAudio("bot-audio", StreamInfo("bot", false), true)
      room.handler.onRoomBinaryMessageReceived("bot", ByteBuffer.wrap("hello".toByteArray()))
      engine.handler.onLocalAudioPropertiesReport(arrayOf(LocalAudioPropertiesInfo(AudioPropertiesInfo(0, -30))))
      // The promise is not waited on here; it is printed after onAvatarReady arrives.
      val avatar = host.call("startLiveAvatar", "live-1", "secret", "renderer", "bot")
      until { host.events.any { it.first == "onAvatarReady" } }
      println("AnimaVisionRtc startLiveAvatar $avatar")
      room.handler.onUserPublishStreamVideo("renderer-video", StreamInfo("renderer", false), true)
      // Idling runs the main-looper work queued by the publish before the first frame is reported.
      idle()
      engine.handler.onFirstRemoteVideoFrameRendered("renderer-video", StreamInfo("renderer", false), VideoFrameInfo())
      until { host.events.any { it.first == "onAvatarVideo" } }
      repeat(5) {
        val pcm = ByteBuffer.allocate(1920).order(ByteOrder.LITTLE_ENDIAN)
        // Each frame is 480 stereo samples at 48 kHz (10 ms, 1920 bytes), with a 440 Hz tone on
        // the left channel and silence on the right.
        repeat(480) { frame -> pcm.putShort((6000 * sin(2 * PI * 440 * frame / 48000)).toInt().toShort()).putShort(0) }
        pcm.flip()
        engine.audioFrameObserver.onRemoteUserAudioFrame("bot-audio", StreamInfo("bot", false), AudioFrame(pcm, AudioSampleRate.AUDIO_SAMPLE_RATE_48000, AudioChannel.AUDIO_CHANNEL_STEREO))
      }
      // Five 10 ms frames make 50 ms, which at 24 kHz mono 16-bit is 1200 samples, or 2400 bytes.
      until { vidu.binary.sumOf { it.size } >= 2400 }
      println("Vidu received ${vidu.binary.sumOf { it.size }} bytes of 24 kHz mono PCM")
      show(host, "liveAvatarText", "Hello there", true)
      // Waits for the server to record a type-9 message, the kind that the next line prints as
      // text.
      until { vidu.texts(9).isNotEmpty() }
      println("Vidu received text ${vidu.texts(9).last().getJSONObject("payload")}")
      show(host, "stopLiveAvatar")
      until { vidu.texts(5).isNotEmpty() }
      println("Vidu received hangup ${vidu.texts(5).last().getJSONObject("payload")}")
      show(host, "close")
    }
  }

  /**
   * Waits for the promise to settle before printing, so each line shows the final result and calls
   * run one after another.
   */
  private fun show(host: ModuleHost, name: String, vararg args: Any?): HostPromise =
    host.call(name, *args).also { promise ->
      until { promise.settled }
      println("${host.definition.name} $name $promise")
    }

  /**
   * Replaces a base64 value with its decoded length so printed events stay short. A null body
   * prints as an empty string.
   */
  private fun show(body: Map<String, Any?>?) =
    body?.mapValues { (key, value) -> if (key == "base64") "${Base64.decode(value as String, Base64.NO_WRAP).size} bytes" else value } ?: ""

  private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

  /**
   * Gives up after 10 s of real time. Each pass advances the main looper by 10 ms and sleeps 5 ms
   * so background threads can make progress.
   */
  private fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      idle()
      Thread.sleep(5)
    }
  }

}
