/*
 * Exposes a native call module to JS that joins an RTC room with microphone and camera, forwards
 * the bot's binary room messages, and can drive a live avatar over a WebSocket. connect creates
 * the one shared engine and room, and close tears both down; close must run before another connect
 * can succeed. While an avatar session runs, engine audio callbacks turn the bot's remote audio
 * into packets queued in an outbox. A 5 ms drain on the main handler sends those packets on the
 * socket, and the renderer's returned audio replaces the speaker playback frames. An epoch counter
 * and socket identity checks, guarded by avatarSendLock, make work left over from a stopped
 * session do nothing.
 */
package io.anima.visionrtc

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.TextureView
import com.ss.bytertc.engine.IAudioFrameObserver
import com.ss.bytertc.engine.IAudioFrameProcessor
import com.ss.bytertc.engine.RTCEngine
import com.ss.bytertc.engine.RTCRoom
import com.ss.bytertc.engine.RTCRoomConfig
import com.ss.bytertc.engine.UserInfo
import com.ss.bytertc.engine.VideoCanvas
import com.ss.bytertc.engine.data.AudioChannel
import com.ss.bytertc.engine.data.AudioFormat
import com.ss.bytertc.engine.data.AudioFrameCallbackMethod
import com.ss.bytertc.engine.data.AudioProcessorMethod
import com.ss.bytertc.engine.data.AudioPropertiesConfig
import com.ss.bytertc.engine.data.AudioRoute
import com.ss.bytertc.engine.data.AudioSampleRate
import com.ss.bytertc.engine.data.CameraId
import com.ss.bytertc.engine.data.EngineConfig
import com.ss.bytertc.engine.data.MirrorType
import com.ss.bytertc.engine.data.StreamInfo
import com.ss.bytertc.engine.type.AudioScenarioType
import com.ss.bytertc.engine.type.ChannelProfile
import com.ss.bytertc.engine.utils.IAudioFrame
import com.ss.bytertc.engine.video.VideoCaptureConfig
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class AnimaVisionRtcModule : Module() {
  companion object {
    /**
     * Kept in the companion, so every module instance shares it; while it is non-null, connect
     * rejects with RTC_BUSY.
     */
    internal var engine: RTCEngine? = null
    /**
     * Keeps insertion order; bindPreview renders the local camera into the last view in the set,
     * or into no view when the set is empty.
     */
    internal val localPreviews = linkedSetOf<TextureView>()
    internal var avatarPreview: TextureView? = null
    /**
     * Blank means no avatar video stream is known, and bindAvatarPreview then returns without
     * touching the engine.
     */
    internal var avatarStreamId: String = ""
    // The live-avatar service's address; runs and tests point it at a server on this machine.
    internal var avatarServer = "wss://api.vidu.com"

    /**
     * Does nothing while engine is null; connect and setCamera call it so the local canvas points
     * at the newest preview view.
     */
    internal fun bindPreview() {
      engine?.setLocalVideoCanvas(VideoCanvas().also {
        it.renderView = localPreviews.lastOrNull()
        it.renderMode = 1
      })
    }

    /**
     * The avatar stream gets its own canvas with a black background.
     */
    internal fun bindAvatarPreview() {
      if (avatarStreamId.isBlank()) return
      engine?.setRemoteVideoCanvas(avatarStreamId, VideoCanvas().also {
        it.renderView = avatarPreview
        it.renderMode = 2
        it.backgroundColor = android.graphics.Color.BLACK
      })
    }
  }

  /**
   * Listener callbacks, timeouts and the outbox drain are all posted here, so session state
   * changes happen on the main thread.
   */
  internal val main = Handler(Looper.getMainLooper())
  internal val avatarVideo = AvatarVideoReadiness()
  internal val streams = RemoteStreamRegistry()
  /**
   * Guards avatarTiming, the overflow flag and the source and renderer frame counters, which audio
   * threads and JS calls both touch.
   */
  private val avatarTimingLock = Any()
  /**
   * Holds at most 256 samples; recordAvatarTiming empties it and sets avatarTimingOverflow when it
   * is full.
   */
  private val avatarTiming = ArrayList<AvatarTimingSample>(256)
  /**
   * Guards the outbox, both converters, the playback buffer, epoch and active changes and socket
   * swaps, so audio threads see one consistent session.
   */
  private val avatarSendLock = Any()
  private val avatarOutbox = AvatarOutbox()
  /**
   * One converter per direction: the bot's audio becomes outgoing packets, and the renderer's
   * audio becomes playback PCM. Both are reset on stop and on interrupt.
   */
  private val avatarConverter = AvatarPcmConverter()
  private val rendererConverter = AvatarPcmConverter()
  private val avatarPlayback = AvatarPlaybackBuffer()
  private val http = OkHttpClient()
  internal var room: RTCRoom? = null
  internal var join: Promise? = null
  /**
   * The user whose binary messages are forwarded and whose audio feeds the avatar; audio threads
   * read it, hence volatile.
   */
  @Volatile internal var bot = ""
  @Volatile internal var renderer = ""
  @Volatile internal var avatarSocket: WebSocket? = null
  /**
   * Bumped by every stopAvatar; callbacks and timers capture it and give up once it has moved on.
   */
  @Volatile private var avatarEpoch = 0
  private var avatarSequence = 0
  /**
   * Set only after the server acknowledges conn_init; until then audio frames are dropped and
   * playback frames are left alone.
   */
  @Volatile internal var avatarActive = false
  private var avatarDrain: Runnable? = null
  internal var observedBotVolume = false

  override fun definition() = ModuleDefinition {
    Name("AnimaVisionRtc")

    Events("onBinary", "onLevel", "onFailure", "onAvatarReady", "onAvatarVideo", "onAvatarFailure")

    View(AnimaVisionPreview::class) {
      Prop("remoteUserId") { view: AnimaVisionPreview, userId: String? ->
        view.remoteUserId = userId
      }
    }

    // Rejects at once if a call is open. Otherwise join keeps the promise, and code changes before
    // each step, so a failure reports its stage; for example, a capture result of -1 rejects with
    // RTC_AUDIO_CAPTURE_-1.
    AsyncFunction("connect") { appId: String, roomId: String, userId: String, token: String, botId: String, promise: Promise ->
      if (engine != null) {
        promise.reject("RTC_BUSY", "A call is already open", null)
        return@AsyncFunction
      }
      bot = botId
      join = promise
      var code = "RTC_CONTEXT_UNAVAILABLE"
      try {
        val config = EngineConfig().apply {
          context = appContext.reactContext ?: throw IllegalStateException("Context unavailable")
          this.appID = appId
          parameters = JSONObject("""{"rtc.fg_config":"aigc_media_360=true"}""")
        }
        code = "RTC_ENGINE_CREATE"
        engine = RTCEngine.createRTCEngine(config, EngineEventListener(this@AnimaVisionRtcModule)) ?: throw IllegalStateException("Engine unavailable")
        engine!!.setAudioScenario(AudioScenarioType.AICLIENT)
        engine!!.setDefaultAudioRoute(AudioRoute.AUDIO_ROUTE_SPEAKERPHONE)
        engine!!.enableAudioPropertiesReport(AudioPropertiesConfig(100, false, true))
        engine!!.setVideoCaptureConfig(VideoCaptureConfig(480, 640, 10))
        engine!!.setLocalVideoMirrorType(MirrorType.MIRROR_TYPE_RENDER)
        bindPreview()
        val capture = engine!!.startAudioCapture()
        code = "RTC_AUDIO_CAPTURE_$capture"
        if (capture != 0) throw IllegalStateException("Microphone unavailable")
        code = "RTC_JOIN_FAILED"
        room = engine!!.createRTCRoom(roomId)
        room!!.setRTCRoomEventHandler(RoomEventListener(this@AnimaVisionRtcModule))
        val joined = room!!.joinRoom(
          token,
          UserInfo(userId, ""),
          true,
          RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_CHAT_ROOM, "", true, false, true, false)
        )
        code = "RTC_JOIN_REJECTED_$joined"
        // A non-zero result makes error throw, which lands in the catch with code
        // RTC_JOIN_REJECTED_<result>.
        joined == 0 || error("Join rejected")
        // If join still holds this same promise after 15 s, setup is abandoned. A newer connect's
        // promise won't match, so the timer leaves it alone.
        main.postDelayed({ if (this@AnimaVisionRtcModule.join === promise) { promise.reject("RTC_TIMEOUT", "Call setup timed out", null); this@AnimaVisionRtcModule.join = null; close() } }, 15000)
      } catch (e: Exception) {
        // Any failure rejects and then tears down whatever was built, including the engine, so a
        // retry passes the busy check.
        promise.reject(code, "Could not connect call", null)
        join = null
        close()
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("close") {
      close()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setMuted") { muted: Boolean ->
      val active = room
      // Unmuting with no room throws; muting with no room does nothing.
      if (!muted) active?.publishStreamAudio(true) ?: throw IllegalStateException("No call")
      else active?.publishStreamAudio(false)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setCamera") { open: Boolean ->
      if (open) {
        val active = engine ?: throw IllegalStateException("No call")
        bindPreview()
        // A null room counts as a failure, because null != 0. Capture is stopped again before
        // throwing, so the camera isn't left running.
        if (active.startVideoCapture() != 0 || room?.publishStreamVideo(true) != 0) {
          active.stopVideoCapture()
          throw IllegalStateException("Camera unavailable")
        }
      } else {
        room?.publishStreamVideo(false)
        engine?.stopVideoCapture()
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("flipCamera") { front: Boolean ->
      engine?.switchCamera(if (front) CameraId.CAMERA_ID_FRONT else CameraId.CAMERA_ID_BACK)
      // The front camera mirrors the rendered view; the back camera shows it unmirrored.
      engine?.setLocalVideoMirrorType(if (front) MirrorType.MIRROR_TYPE_RENDER else MirrorType.MIRROR_TYPE_NONE)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("startLiveAvatar") { liveId: String, clientSecret: String, rendererId: String, botId: String ->
      val active = engine ?: throw IllegalStateException("No call")
      // Ends any previous session first, with a hangup. This bumps the epoch, and the new session
      // captures the bumped value.
      stopAvatar()
      val epoch = avatarEpoch
      renderer = rendererId
      avatarSequence = 0
      clearAvatarTiming()
      subscribeAvatar()
      streams.audio(botId)?.let { active.setRemoteAudioPlaybackVolume(it, 100) }
      // The remote-user callback and the playback processor both use this format; the processor
      // fails any frame that is not 24000 Hz mono.
      val audio = AudioFormat(AudioSampleRate.AUDIO_SAMPLE_RATE_24000, AudioChannel.AUDIO_CHANNEL_MONO, 480)
      val observer = active.registerAudioFrameObserver(createAvatarObserver())
      val callback = active.enableAudioFrameCallback(AudioFrameCallbackMethod.AUDIO_FRAME_CALLBACK_REMOTE_USER, audio)
      val playback = active.registerAudioProcessor(createAvatarPlaybackProcessor())
      val processor = active.enableAudioProcessor(AudioProcessorMethod.AUDIO_FRAME_PROCESSOR_PLAYBACK, audio)
      // Any non-zero result undoes all the registrations without a hangup, since no socket exists
      // yet.
      if (observer != 0 || callback != 0 || playback != 0 || processor != 0) {
        stopAvatar(false)
        throw IllegalStateException("Avatar audio observer unavailable")
      }
      // The socket opens last; audio callbacks drop frames until the server's ack sets
      // avatarActive.
      connectAvatarSocket(liveId, clientSecret, rendererId, epoch)
    }.runOnQueue(Queues.MAIN)

    // Drops everything queued, converted or buffered, then sends type 7 on the live socket. A
    // refused send ends the session through failAvatar.
    AsyncFunction("interruptLiveAvatar") {
      clearAvatarTiming()
      val failed = synchronized(avatarSendLock) {
        avatarOutbox.clear()
        avatarConverter.reset()
        rendererConverter.reset()
        avatarPlayback.clear()
        avatarActive && avatarSocket?.send(avatarSignal(7)) == false
      }
      if (failed) failAvatar()
    }.runOnQueue(Queues.MAIN)

    // Text goes through the outbox rather than straight to the socket, so it keeps its order with
    // queued audio. final picks type 9, otherwise 10. Blank text or an inactive session is
    // ignored, and an outbox refusal fails the avatar.
    AsyncFunction("liveAvatarText") { text: String, final: Boolean ->
      val failed = synchronized(avatarSendLock) {
        avatarActive && text.isNotBlank() && !avatarOutbox.text(avatarSignal(if (final) 9 else 10, text))
      }
      if (failed) failAvatar()
    }.runOnQueue(Queues.MAIN)

    // Seconds on the same elapsed-realtime clock as the timing samples, so JS can line the two up.
    Function("liveAvatarClock") {
      android.os.SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0
    }

    // Reads and empties the samples in one locked step, so nothing recorded between the read and
    // the clear is lost. overflowed means samples were dropped since the last take.
    AsyncFunction("takeLiveAvatarAudioTiming") {
      synchronized(avatarTimingLock) {
        mapOf(
          "samples" to avatarTiming.map { mapOf("source" to it.source, "level" to it.level, "time" to it.time) },
          "overflowed" to avatarTimingOverflow,
          "now" to android.os.SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0,
        ).also {
          avatarTiming.clear()
          avatarTimingOverflow = false
        }
      }
    }

    AsyncFunction("stopLiveAvatar") {
      stopAvatar()
    }.runOnQueue(Queues.MAIN)

    OnActivityEntersBackground {
      // Going to the background stops the avatar without sending a hangup, then turns capture off
      // and reports RTC_BACKGROUND.
      main.post { stopAvatar(false) }
      main.post(BackgroundFailureTask(this@AnimaVisionRtcModule))
    }

    // Posted so that teardown runs on the main thread like the other calls.
    OnDestroy {
      main.post {
        stopAvatar(false)
        close()
      }
    }
  }

  /**
   * Log-once flags and counters used only for diagnostics; stopAvatar resets them.
   */
  private var inspectedMissingFrame = false
  private var inspectedSourceFrame = false
  private var sourceFrameCount = 0
  private var rendererFrameCount = 0
  private var sourceVoicedCount = 0
  private var rendererVoicedCount = 0
  private var playbackFrameCount = 0
  private var playbackVoicedCount = 0
  private var avatarTimingOverflow = false
  private data class AvatarTimingSample(val source: Boolean, val level: Double, val time: Double)

  // Forwards room binary messages from the bot to JS as base64.
  internal fun binary(uid: String?, buffer: ByteBuffer?) {
    /**
     * Ignores other users, null buffers and payloads over 131080 bytes.
     */
    if (uid != bot || buffer == null || buffer.remaining() > 131080) return
    /**
     * Slicing copies from the current position without moving the caller's buffer position.
     */
    val copy = buffer.slice()
    val bytes = ByteArray(copy.remaining())
    copy.get(bytes)
    sendEvent("onBinary", mapOf("base64" to Base64.encodeToString(bytes, Base64.NO_WRAP)))
  }

  private fun clearAvatarTiming() {
    synchronized(avatarTimingLock) {
      avatarTiming.clear()
      avatarTimingOverflow = false
    }
  }

  /**
   * Computes the RMS level of 16-bit PCM and stores it with a timestamp; a trailing odd byte is
   * skipped, and input with no whole sample records nothing.
   */
  private fun recordAvatarTiming(bytes: ByteArray, source: Boolean) {
    var squares = 0.0
    var count = 0
    var index = 0
    while (index + 1 < bytes.size) {
      // Little-endian: the bytes 0x00 0x40 give 0x4000 = 16384, so the sample is 0.5, and a frame
      // of such samples has level 0.5.
      val sample = ((bytes[index + 1].toInt() shl 8) or (bytes[index].toInt() and 0xff)).toShort() / 32_768.0
      squares += sample * sample
      count += 1
      index += 2
    }
    if (count == 0) return
    val observed = AvatarTimingSample(
      source,
      kotlin.math.sqrt(squares / count),
      android.os.SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0,
    )
    synchronized(avatarTimingLock) {
      if (source) {
        sourceFrameCount += 1
        // Logs only when the voiced count first reaches 1; "voiced" means a level above 0.005.
        if (observed.level > 0.005 && ++sourceVoicedCount == 1)
          android.util.Log.i("AnimaAvatar", "First voiced source PCM forwarded")
      } else {
        rendererFrameCount += 1
        if (observed.level > 0.005 && ++rendererVoicedCount == 1)
          android.util.Log.i("AnimaAvatar", "First voiced renderer PCM received")
      }
      // The 257th sample clears the previous 256 and starts a fresh list, instead of dropping just
      // the oldest.
      if (avatarTiming.size >= 256) {
        avatarTiming.clear()
        avatarTimingOverflow = true
      }
      avatarTiming.add(observed)
    }
  }

  internal fun createAvatarObserver(): IAudioFrameObserver = object : IAudioFrameObserver {
    override fun onMixedAudioFrame(frame: IAudioFrame?) {}
    override fun onRecordAudioFrame(frame: IAudioFrame?) {}
    override fun onCaptureMixedAudioFrame(frame: IAudioFrame?) {}
    override fun onPlaybackAudioFrame(frame: IAudioFrame?) {}
    // Only remote-user frames matter. The renderer's audio is buffered for playback, the bot's
    // audio is converted and queued for the socket, and all other users are ignored.
    override fun onRemoteUserAudioFrame(streamId: String?, info: StreamInfo?, frame: IAudioFrame?) {
      // Snapshots the shared state once, so every check below tests the same session.
      val epoch = avatarEpoch
      val source = bot
      val target = renderer
      val socket = avatarSocket
      // Logs one incomplete frame per session, to help diagnose callbacks that arrive without data
      // or user info.
      if (
        avatarActive && (
          frame == null || frame.dataBuffer == null || info?.userId.isNullOrBlank()
        ) &&
        !inspectedMissingFrame
      ) {
        inspectedMissingFrame = true
        android.util.Log.i(
          "AnimaAvatar",
          "Incomplete audio callback frame=${frame != null} buffer=${frame?.dataBuffer != null} info=${info != null} user=${!info?.userId.isNullOrBlank()} stream=${!streamId.isNullOrBlank()}",
        )
      }
      // Frames from an older epoch, an inactive session or one with no socket are dropped.
      if (avatarEpoch != epoch || !avatarActive || frame == null || socket == null) return
      val buffer = frame.dataBuffer ?: return
      val info = info ?: return
      val user = info.userId ?: return
      if (user != target && !inspectedSourceFrame) {
        inspectedSourceFrame = true
        android.util.Log.i(
          "AnimaAvatar",
          "Source frame matchesBot=${user == source} screen=${info.isScreen} remaining=${buffer.remaining()} size=${frame.data_size()} rate=${frame.sample_rate().value()} channels=${frame.channel().value()}",
        )
      }
      // Empty buffers and screen-share audio are skipped.
      if (!buffer.hasRemaining() || info.isScreen) return
      if (user == target) {
        val timed = buffer.slice()
        val timedBytes = ByteArray(timed.remaining())
        timed.get(timedBytes)
        recordAvatarTiming(timedBytes, false)
        val accepted =
          synchronized(avatarSendLock) {
            // A stale session counts as accepted, so no failure is raised on its behalf.
            if (avatarEpoch != epoch || !avatarActive || avatarSocket !== socket) true
            else {
              val pcm = rendererConverter.convert(buffer, frame.sample_rate().value(), frame.channel().value())
              if (pcm == null) false else avatarPlayback.append(pcm)
            }
          }
        if (!accepted) {
          // failAvatar runs on main, and only if the same socket is still current.
          main.post { if (avatarSocket === socket) failAvatar() }
        }
        return
      }
      if (user != source) return
      val failed =
        synchronized(avatarSendLock) {
          if (avatarEpoch != epoch || !avatarActive || avatarSocket !== socket) false
          else {
            val packet = avatarConverter.convert(buffer, frame.sample_rate().value(), frame.channel().value())
            // A null packet counts as a conversion failure, and an empty one is skipped. Otherwise
            // the outbox may refuse the packet based on the socket's current queue size.
            if (packet == null) true
            else packet.isNotEmpty() && !avatarOutbox.audio(packet, socket.queueSize())
          }
        }
      if (failed) main.post { if (avatarSocket === socket) failAvatar() }
    }
  }

  internal fun createAvatarPlaybackProcessor(): IAudioFrameProcessor = object : IAudioFrameProcessor {
    override fun onProcessRecordAudioFrame(frame: IAudioFrame?) = 0
    // Overwrites each speaker-bound frame with buffered renderer audio through
    // avatarPlayback.replace. A missing frame, a format other than 24 kHz mono, or a failed
    // replace fails the session. Every path returns 0.
    override fun onProcessPlayBackAudioFrame(frame: IAudioFrame?): Int {
      val socket = avatarSocket
      val accepted = synchronized(avatarSendLock) {
        if (!avatarActive || socket == null || socket !== avatarSocket) true
        else {
          val buffer = frame?.dataBuffer
          when {
            frame == null || buffer == null -> false
            frame.sample_rate().value() != 24_000 || frame.channel().value() != 1 -> false
            !avatarPlayback.replace(buffer) -> false
            else -> {
              playbackFrameCount += 1
              if (playbackFrameCount == 1)
                android.util.Log.i(
                  "AnimaAvatar",
                  "Renderer-only playback active bytes=${buffer.remaining()} direct=${buffer.isDirect} writable=${!buffer.isReadOnly}",
                )
              // The level is measured only to log the first voiced playback frame.
              var squares = 0.0
              var index = buffer.position()
              while (index + 1 < buffer.limit()) {
                val sample = ((buffer.get(index + 1).toInt() shl 8) or (buffer.get(index).toInt() and 0xff)).toShort() / 32_768.0
                squares += sample * sample
                index += 2
              }
              val level = if (buffer.remaining() > 0) kotlin.math.sqrt(squares / (buffer.remaining() / 2)) else 0.0
              if (level > 0.005 && ++playbackVoicedCount == 1)
                android.util.Log.i("AnimaAvatar", "First voiced renderer-only playback")
              true
            }
          }
        }
      }
      if (!accepted) main.post { if (avatarSocket === socket) failAvatar() }
      return 0
    }
    override fun onProcessEarMonitorAudioFrame(frame: IAudioFrame?) = 0
    override fun onProcessRemoteUserAudioFrame(roomId: String?, info: StreamInfo?, frame: IAudioFrame?) = 0
    override fun onProcessScreenAudioFrame(frame: IAudioFrame?) = 0
  }

  /**
   * Does nothing for a stream kind that streams doesn't know for the renderer yet. This is why it
   * runs both at start and again on the ack.
   */
  internal fun subscribeAvatar() {
    streams.video(renderer)?.let { stream ->
      if (avatarStreamId != stream && avatarStreamId.isNotBlank()) {
        engine?.setRemoteVideoCanvas(avatarStreamId, null)
      }
      avatarStreamId = stream
      room?.subscribeStreamVideo(stream, true)
      bindAvatarPreview()
      // A key frame is requested so the view can start decoding without waiting for the next one.
      engine?.requestRemoteVideoKeyFrame(stream)
    }
    streams.audio(renderer)?.let {
      room?.subscribeStreamAudio(it, true)
      engine?.setRemoteAudioPlaybackVolume(it, 100)
    }
  }

  private fun connectAvatarSocket(liveId: String, clientSecret: String, rendererId: String, epoch: Int) {
    // Each attempt gets a random conn_id.
    val url = "$avatarServer/live/v1/external-lives/$liveId/stream?conn_id=${UUID.randomUUID()}&client_secret=$clientSecret"
    val request = Request.Builder().url(url).build()
    // Each listener callback hops to main and checks that this socket is still current, so events
    // from a replaced socket are ignored.
    avatarSocket = http.newWebSocket(request, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        main.post { if (avatarSocket === webSocket) webSocket.send(avatarSignal(1)) }
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        if (avatarSocket !== webSocket) return
        try {
          val message = JSONObject(text)
          // The code treats a type 6 message as an end of session.
          if (message.optInt("type") == 6) {
            main.post { if (avatarSocket === webSocket) failAvatar() }
            return
          }
          val payload = message.optJSONObject("payload") ?: return
          val ack = payload.optJSONObject("conn_init_ack") ?: return
          if (ack.optBoolean("success")) {
            main.post {
              // The avatarActive check makes repeated success acks do nothing.
              if (avatarSocket !== webSocket || avatarActive) return@post
              avatarActive = true
              startAvatarDrain(webSocket, epoch)
              sendEvent("onAvatarReady", mapOf("rendererId" to rendererId))
              announceAvatarVideo(avatarVideo.connect())
              subscribeAvatar()
              // Thirty seconds after ready, the session fails if no avatar frame has rendered in
              // this epoch.
              main.postDelayed({
                if (avatarEpoch == epoch && avatarActive && !avatarVideo.hasRendered) failAvatar()
              }, 30_000)
            }
          } else if (ack.optString("error_code") == "NOT_READY") {
            // On NOT_READY, conn_init is resent every second until the session is active or the
            // socket is replaced.
            main.postDelayed({ if (avatarSocket === webSocket && !avatarActive) webSocket.send(avatarSignal(1)) }, 1_000)
          } else {
            main.post { if (avatarSocket === webSocket) failAvatar() }
          }
        } catch (e: Exception) {}
      }

      override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
        main.post { if (avatarSocket === webSocket) failAvatar() }
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        main.post { if (avatarSocket === webSocket) failAvatar() }
      }
    })
    // The whole handshake must reach the active state within 60 s, or the session fails.
    main.postDelayed({ if (avatarEpoch == epoch && avatarSocket != null && !avatarActive) failAvatar() }, 60_000)
  }

  internal fun startAvatarDrain(webSocket: WebSocket, epoch: Int) {
    val drain = object : Runnable {
      override fun run() {
        val failed = synchronized(avatarSendLock) {
          // Returning here exits run without rescheduling, which ends the drain loop.
          if (avatarEpoch != epoch || !avatarActive || avatarSocket !== webSocket) return
          var failed = false
          // Sends at most 16 queued messages per tick.
          for (attempt in 1..16) {
            val message = avatarOutbox.pop() ?: break
            val sent = when (message) {
              is AvatarOutbox.Message.Audio ->
                webSocket.queueSize() + message.bytes.size <= 48_000L &&
                  webSocket.send(ByteString.of(*message.bytes)).also {
                    if (it) recordAvatarTiming(message.bytes, true)
                  }
              is AvatarOutbox.Message.Text -> webSocket.send(message.value)
            }
            if (!sent) {
              failed = true
              break
            }
          }
          failed
        }
        if (failed) {
          if (avatarSocket === webSocket) failAvatar()
          return
        }
        // Runs again in 5 ms until it fails or the session changes.
        main.postDelayed(this, 5)
      }
    }
    // The reference is kept so stopAvatar can cancel a pending run.
    avatarDrain = drain
    main.post(drain)
  }

  // Builds a signalling frame; 1 opens the session, 5 hangs up, 9 and 10 carry text.
  private fun avatarSignal(type: Int, content: String = ""): String =
    JSONObject()
      .put("type", type)
      .put("seq_id", ++avatarSequence)
      .put(
        "payload",
        when (type) {
          1 -> JSONObject().put("conn_init", JSONObject().put("version", 1))
          // msg_id reuses the sequence number, so seq_id 4 gives android-4.
          9, 10 -> JSONObject().put("text_msg", JSONObject().put("msg_id", "android-$avatarSequence").put("content", content).put("timestamp", System.currentTimeMillis()))
          5 -> JSONObject().put("hangup", JSONObject().put("hangup_reason", "client_hangup"))
          else -> JSONObject()
        },
      )
      .toString()

  /**
   * Returns early when no socket exists, so failures posted several times raise the event once.
   * renderer is read before stopAvatar blanks it.
   */
  internal fun failAvatar() {
    if (avatarSocket == null) return
    val target = renderer
    stopAvatar(false)
    sendEvent("onAvatarFailure", mapOf("rendererId" to target))
  }

  internal fun announceAvatarVideo(ready: Boolean) {
    // ready comes from AvatarVideoReadiness; a false value sends nothing.
    if (!ready) return
    sendEvent("onAvatarVideo", mapOf("rendererId" to renderer))
  }

  private fun stopAvatar(sendHangup: Boolean = true) {
    // Clears the session state and unhooks the engine audio callbacks. It restores the bot's
    // volume and unsubscribes the renderer's streams, and it works with or without a live session.
    avatarVideo.reset()
    val socket: WebSocket?
    synchronized(avatarSendLock) {
      // The epoch is bumped inside the lock, so an audio thread holding the lock finishes with the
      // old session before it sees the change.
      avatarEpoch += 1
      avatarActive = false
      if (playbackFrameCount > 0)
        android.util.Log.i(
          "AnimaAvatar",
          "Renderer-only playback frames=$playbackFrameCount voiced=$playbackVoicedCount",
        )
      playbackFrameCount = 0
      playbackVoicedCount = 0
      avatarDrain?.let(main::removeCallbacks)
      avatarDrain = null
      avatarOutbox.clear()
      avatarConverter.reset()
      rendererConverter.reset()
      avatarPlayback.clear()
      // The socket is taken and cleared under the lock; the hangup and close happen after the lock
      // is released.
      socket = avatarSocket
      avatarSocket = null
    }
    if (socket != null) {
      if (sendHangup) socket.send(avatarSignal(5))
      socket.close(1000, "client_hangup")
    }
    synchronized(avatarTimingLock) {
      if (sourceFrameCount > 0 || rendererFrameCount > 0)
        android.util.Log.i(
          "AnimaAvatar",
          "Transport frames source=$sourceFrameCount voiced=$sourceVoicedCount renderer=$rendererFrameCount voiced=$rendererVoicedCount",
        )
      sourceFrameCount = 0
      rendererFrameCount = 0
      sourceVoicedCount = 0
      rendererVoicedCount = 0
      inspectedSourceFrame = false
      inspectedMissingFrame = false
      observedBotVolume = false
    }
    clearAvatarTiming()
    engine?.disableAudioFrameCallback(AudioFrameCallbackMethod.AUDIO_FRAME_CALLBACK_REMOTE_USER)
    // The observer and the processor are both unregistered after disabling, so no avatar callback
    // outlives the session.
    engine?.registerAudioFrameObserver(null)
    engine?.disableAudioProcessor(AudioProcessorMethod.AUDIO_FRAME_PROCESSOR_PLAYBACK)
    engine?.registerAudioProcessor(null)
    // The bot's volume is put back to 100, as it was at start.
    streams.audio(bot)?.let { engine?.setRemoteAudioPlaybackVolume(it, 100) }
    if (renderer.isNotBlank()) {
      streams.video(renderer)?.let {
        room?.subscribeStreamVideo(it, false)
        engine?.setRemoteVideoCanvas(it, null)
      }
      streams.audio(renderer)?.let {
        room?.subscribeStreamAudio(it, false)
        // The renderer's audio is unsubscribed and its volume set to 0.
        engine?.setRemoteAudioPlaybackVolume(it, 0)
      }
    }
    renderer = ""
    avatarStreamId = ""
  }

  internal fun close() {
    // Rejects a connect that is still pending before tearing down, so JS doesn't wait for the
    // timeout.
    join?.reject("RTC_CANCELLED", "Call cancelled", null)
    join = null
    stopAvatar()
    // Capture stops before the room is left, and the room is destroyed before the engine.
    captureOff()
    room?.leaveRoom()
    room?.destroy()
    room = null
    engine?.setLocalVideoCanvas(null)
    // Static destroy; engine is nulled afterwards, so a new connect can create a fresh one.
    RTCEngine.destroyRTCEngine()
    engine = null
    // Stream ids belong to the old room, so they are dropped with it.
    streams.clear()
  }

  /**
   * Stops both captures and unpublishes video, but leaves the room joined.
   */
  internal fun captureOff() {
    room?.publishStreamVideo(false)
    engine?.stopVideoCapture()
    engine?.stopAudioCapture()
  }
}
