/*
 * Streams two-way voice audio for a JavaScript app through an Expo module. Microphone PCM at 16
 * kHz is sent out as base64 "onAudioFrame" events, and base64 PCM passed in is played at 24 kHz.
 * startAsync switches to a call-style audio route, builds an AudioRecord and an AudioTrack, and
 * starts a recorder thread and a speaker thread that share the volatile running flag. The speaker
 * thread handles commands from one blocking queue in arrival order. stopAudio clears the flag,
 * posts Stop, joins both threads, releases everything and restores the route.
 * extractVoiceSampleAsync separately copies up to 30 seconds of a local file's AAC track into a
 * temporary .m4a file.
 */
package io.anima.realtimeaudio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.net.Uri
import android.os.Build
import android.os.Process
import android.util.Base64

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

import kotlin.math.sqrt

class AnimaRealtimeAudioModule : Module() {
  /**
   * Commands the speaker thread takes one at a time from playbackQueue. Data bytes are written as
   * they are to the 16-bit mono track.
   */
  private sealed class PlaybackCommand {
    data class Data(val bytes: ByteArray) : PlaybackCommand()

    /**
     * Makes the speaker thread wait until the audio it has written has played, then emit
     * onPlaybackEnded.
     */
    data object Finish : PlaybackCommand()

    /**
     * Discards audio already handed to the track and resets the written-frame count.
     */
    data object Flush : PlaybackCommand()

    /**
     * Wakes the speaker thread from take() so it can leave its loop during stopAudio.
     */
    data object Stop : PlaybackCommand()
  }

  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Read by both worker threads and by the functions called from JavaScript. Clearing it ends both
   * loops, and queued playback calls are ignored while it is false.
   */
  @Volatile private var running = false
  /**
   * muted and inputSuppressed both blank outgoing frames and report level 0. The microphone keeps
   * being read, so frames still arrive every 20 ms.
   */
  @Volatile private var muted = false
  @Volatile private var inputSuppressed = false

  private var audioRecord: AudioRecord? = null
  private var audioTrack: AudioTrack? = null
  private var recordThread: Thread? = null
  private var playbackThread: Thread? = null
  private var echoCanceler: AcousticEchoCanceler? = null
  private var noiseSuppressor: NoiseSuppressor? = null
  private var audioManager: AudioManager? = null
  /**
   * Saved by configureAudioRoute and put back by restoreAudioRoute.
   */
  private var oldAudioMode = AudioManager.MODE_NORMAL
  private var oldSpeakerphone = false
  private var focusRequest: AudioFocusRequest? = null
  private val playbackQueue = LinkedBlockingQueue<PlaybackCommand>()
  /**
   * Counts frames (2 bytes each) written to the track since start or the last Flush. Finish
   * compares it with the play head to find how much audio is still pending.
   */
  @Volatile private var playbackFramesWritten = 0L

  override fun definition() = ModuleDefinition {
    Name("AnimaRealtimeAudio")
    Events("onAudioFrame", "onPlaybackEnded", "onAudioError")

    AsyncFunction("startAsync") {
      startAudio()
    }

    AsyncFunction("extractVoiceSampleAsync") { uri: String ->
      extractVoiceSample(uri)
    }

    AsyncFunction("stopAsync") {
      stopAudio()
    }

    AsyncFunction("setMutedAsync") { nextMuted: Boolean ->
      muted = nextMuted
    }

    AsyncFunction("setInputSuppressedAsync") { suppressed: Boolean ->
      inputSuppressed = suppressed
    }

    AsyncFunction("writePlaybackAsync") { base64: String ->
      enqueuePlayback(base64)
    }

    // Synchronous variant of writePlaybackAsync.
    Function("writePlayback") { base64: String ->
      enqueuePlayback(base64)
    }

    // Queued behind any Data already waiting, so the wait covers that audio too.
    AsyncFunction("finishPlaybackAsync") {
      if (running) {
        playbackQueue.offer(PlaybackCommand.Finish)
      }
    }

    AsyncFunction("flushPlaybackAsync") {
      if (running) {
        // Drop queued audio so playback stops right away.
        playbackQueue.clear()
        // Because the queue was just cleared, any Finish queued earlier is dropped as well, and no
        // onPlaybackEnded is sent for it.
        playbackQueue.offer(PlaybackCommand.Flush)
      }
    }

    OnDestroy {
      stopAudio()
    }
  }

  /**
   * Decodes on the caller's thread. Input that decodes to zero bytes is dropped, so the speaker
   * thread never gets an empty write.
   */
  private fun enqueuePlayback(base64: String) {
    if (!running) return
    val bytes = Base64.decode(base64, Base64.NO_WRAP)
    if (bytes.isNotEmpty()) {
      playbackQueue.offer(PlaybackCommand.Data(bytes))
    }
  }

  /**
   * Returns a file URI for a new cache file. Failures surface as IllegalArgumentException messages
   * such as "VIDEO_NEEDS_AAC_AUDIO".
   */
  private fun extractVoiceSample(uri: String): String {
    val source = Uri.parse(uri)
    require(source.scheme == "file" || source.scheme == "content") { "LOCAL_SAMPLE_REQUIRED" }

    val extractor = MediaExtractor()
    var muxer: MediaMuxer? = null
    // Created before parsing, so the finally block can delete it on any failure.
    val output = File.createTempFile("anima-voice-", ".m4a", context.cacheDir)
    // started and completed tell the finally block whether to stop the muxer and whether to keep
    // the output.
    var started = false
    var completed = false
    try {
      extractor.setDataSource(context, source, null)
      // Takes the first AAC track. Files whose audio uses another codec are rejected.
      val track = (0 until extractor.trackCount).firstOrNull { index ->
        extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_AAC
      } ?: throw IllegalArgumentException("VIDEO_NEEDS_AAC_AUDIO")

      val format = extractor.getTrackFormat(track)
      extractor.selectTrack(track)
      muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      // The source format is passed through unchanged, so samples are copied without re-encoding.
      val muxerTrack = muxer.addTrack(format)
      muxer.start()
      started = true

      val buffer = ByteBuffer.allocate(1024 * 1024)
      val info = MediaCodec.BufferInfo()
      // Timestamps are rebased to the first sample. A source starting at 2,000,000 µs writes that
      // sample at 0 and stops before source time 32,000,000.
      val startTimeUs = extractor.sampleTime
      var samples = 0
      // The loop ends at end of stream (negative sampleTime), at 30 s, on an empty read, or when
      // advance fails.
      while (extractor.sampleTime >= 0 && extractor.sampleTime - startTimeUs < 30_000_000L) {
        buffer.clear()
        val size = extractor.readSampleData(buffer, 0)
        if (size <= 0) break
        // A sample larger than the 1 MiB buffer is rejected.
        require(size <= buffer.capacity()) { "INVALID_AUDIO_SAMPLE" }
        info.set(0, size, extractor.sampleTime - startTimeUs, 0)
        muxer.writeSampleData(muxerTrack, buffer, info)
        samples += 1
        if (!extractor.advance()) break
      }

      // If no sample was copied, the finally block deletes the file.
      require(samples > 0) { "VIDEO_NO_AUDIO" }
      muxer.stop()
      completed = true
      return Uri.fromFile(output).toString()
    } finally {
      extractor.release()
      // Stopping a started muxer is attempted on failure, and its exceptions are ignored so
      // release and delete still run.
      if (started && !completed) {
        try {
          muxer?.stop()
        } catch (_: Exception) {
        }
      }
      muxer?.release()
      if (!completed) output.delete()
    }
  }

  /**
   * Synchronized with stopAudio. Calling stopAudio first releases any earlier session before a new
   * one is built.
   */
  @Synchronized
  private fun startAudio() {
    stopAudio()
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      throw IllegalStateException("microphone permission is not granted")
    }
    // Routing is set before the devices are built, so each failure path below restores it before
    // throwing.
    configureAudioRoute()

    val inputMinimum = AudioRecord.getMinBufferSize(
      MIC_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    // At least 8 packets: 8 × 640 bytes = 5,120 bytes, which is 160 ms at 16 kHz.
    val inputBuffer = maxOf(inputMinimum, MIC_PACKET_BYTES * 8)
    // At least 1,920 bytes = 960 frames, which is 40 ms at 24 kHz.
    val outputBuffer = maxOf(
      AudioTrack.getMinBufferSize(
        PLAYBACK_RATE,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      ),
      PLAYBACK_PACKET_BYTES * 2
    )

    val record = AudioRecord.Builder()
      .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(MIC_RATE)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build()
      )
      .setBufferSizeInBytes(inputBuffer)
      .build()

    if (record.state != AudioRecord.STATE_INITIALIZED) {
      record.release()
      restoreAudioRoute()
      throw IllegalStateException("AudioRecord failed to initialize at 16 kHz")
    }

    val track = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(PLAYBACK_RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build()
      )
      .setBufferSizeInBytes(outputBuffer)
      .setTransferMode(AudioTrack.MODE_STREAM)
      .apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        }
      }
      .build()

    if (track.state != AudioTrack.STATE_INITIALIZED) {
      record.release()
      track.release()
      restoreAudioRoute()
      throw IllegalStateException("AudioTrack failed to initialize at 24 kHz")
    }

    audioRecord = record
    audioTrack = track
    // Effects attach to the record session. If create returns null, the field stays null and
    // capture runs without that effect.
    if (AcousticEchoCanceler.isAvailable()) {
      echoCanceler = AcousticEchoCanceler.create(record.audioSessionId)?.apply { setEnabled(true) }
    }
    if (NoiseSuppressor.isAvailable()) {
      noiseSuppressor = NoiseSuppressor.create(record.audioSessionId)?.apply { setEnabled(true) }
    }

    // stopAudio left a Stop command in the queue. Clearing it here keeps the new speaker thread
    // from exiting at once.
    playbackQueue.clear()
    playbackFramesWritten = 0L
    muted = false
    inputSuppressed = false
    running = true
    track.play()
    record.startRecording()
    startRecordLoop(record)
    startPlaybackLoop(track)
  }

  /**
   * Each pass fills one 320-sample (20 ms) packet, computes its RMS level and emits it as
   * little-endian bytes.
   */
  private fun startRecordLoop(recorder: AudioRecord) {
    recordThread = Thread({
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
      val samples = ShortArray(MIC_PACKET_SAMPLES)
      while (running) {
        var offset = 0
        while (running && offset < samples.size) {
          // A read can return fewer samples than asked, so the loop keeps filling from offset. A
          // negative result is an error code.
          val read = recorder.read(samples, offset, samples.size - offset, AudioRecord.READ_BLOCKING)
          if (read < 0) {
            emitError("microphone read failed ($read)")
            running = false
            return@Thread
          }
          offset += read
        }

        // A partial packet left when stopping is dropped.
        if (!running || offset != samples.size) return@Thread

        var squareSum = 0.0
        for (sample in samples) {
          val normalized = sample / 32767.0
          squareSum += normalized * normalized
        }
        // RMS of samples scaled by 32767. A constant 16384 gives about 0.5. A run of -32768
        // slightly exceeds 1, so the value is capped.
        val level = sqrt(squareSum / samples.size).coerceIn(0.0, 1.0)
        val silence = muted || inputSuppressed
        val bytes = ByteArray(MIC_PACKET_BYTES)
        for (index in samples.indices) {
          val value = if (silence) 0 else samples[index].toInt()
          // Low byte first. For example, -2 becomes 0xFE then 0xFF.
          bytes[index * 2] = (value and 0xff).toByte()
          bytes[index * 2 + 1] = ((value ushr 8) and 0xff).toByte()
        }

        sendEvent(
          "onAudioFrame",
          mapOf(
            "base64" to Base64.encodeToString(bytes, Base64.NO_WRAP),
            "level" to if (silence) 0.0 else level
          )
        )
      }
    }, "anima-realtime-mic").also {
      it.isDaemon = true
      it.start()
    }
  }

  private fun startPlaybackLoop(player: AudioTrack) {
    playbackThread = Thread({
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
      while (running) {
        // take() blocks until a command arrives. The Stop posted by stopAudio ends the wait.
        when (val command = playbackQueue.take()) {
          PlaybackCommand.Stop -> break
          // pause then flush drops buffered audio. Playback resumes only if the session is still
          // running, and state errors from a released track are ignored.
          PlaybackCommand.Flush -> {
            try {
              player.pause()
              player.flush()
              playbackFramesWritten = 0L
              if (running) player.play()
            } catch (_: IllegalStateException) {
            }
          }
          PlaybackCommand.Finish -> {
            // The play head is read as an unsigned 32-bit count. A negative difference is clamped
            // to zero.
            val heard = playbackFramesWritten -
                (player.playbackHeadPosition.toLong() and 0xffffffffL)
            val pendingFrames = heard.coerceAtLeast(0L)
            // Waits until the frames already written have been played, plus a 30 ms margin; 12,000
            // pending frames at 24 kHz wait 500 + 30 = 530 ms. A flush or a stop ends the wait at
            // once.
            var wait = if (pendingFrames > 0L) pendingFrames * 1000L / PLAYBACK_RATE + 30L else 0L
            // A Flush at the head of the queue ends the wait, and onPlaybackEnded is still sent if
            // running.
            while (running && wait > 0L && playbackQueue.peek() != PlaybackCommand.Flush) {
              Thread.sleep(minOf(wait, 10L))
              wait -= 10L
            }
            if (running) sendEvent("onPlaybackEnded")
          }
          is PlaybackCommand.Data -> {
            var offset = 0
            while (running && offset < command.bytes.size) {
              // Blocking writes can be partial, so the offset advances by what was written, and
              // frames are counted as bytes / 2.
              val written = player.write(
                command.bytes,
                offset,
                command.bytes.size - offset,
                AudioTrack.WRITE_BLOCKING
              )
              if (written < 0) {
                emitError("speaker write failed ($written)")
                running = false
                return@Thread
              }
              offset += written
              playbackFramesWritten += written / 2
            }
          }
        }
      }
    }, "anima-realtime-speaker").also {
      it.isDaemon = true
      it.start()
    }
  }

  /**
   * Also runs when nothing was started. Null fields skip their calls, and restoreAudioRoute
   * returns early.
   */
  @Synchronized
  private fun stopAudio() {
    val wasRunning = running
    running = false
    playbackQueue.clear()
    playbackFramesWritten = 0L
    // Stop is queued after clearing, so it is the next command the speaker thread takes.
    playbackQueue.offer(PlaybackCommand.Stop)

    // State errors from devices that are already stopped or never started are ignored.
    try { audioRecord?.stop() } catch (_: IllegalStateException) {}
    try { audioTrack?.pause() } catch (_: IllegalStateException) {}
    try { audioTrack?.flush() } catch (_: IllegalStateException) {}
    // Each thread gets up to 400 ms. Resources are released afterwards whether or not the join
    // finished.
    if (wasRunning) {
      try { recordThread?.join(400) } catch (_: InterruptedException) {}
      try { playbackThread?.join(400) } catch (_: InterruptedException) {}
    }

    recordThread = null
    playbackThread = null
    echoCanceler?.release()
    echoCanceler = null
    noiseSuppressor?.release()
    noiseSuppressor = null
    audioRecord?.release()
    audioRecord = null
    audioTrack?.release()
    audioTrack = null
    muted = false
    inputSuppressed = false
    restoreAudioRoute()
  }

  /**
   * Saves the current mode and speaker state, then switches to communication mode on the speaker
   * with transient exclusive focus. The focus listener does nothing and the request result is not
   * checked.
   */
  private fun configureAudioRoute() {
    val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audioManager = manager
    oldAudioMode = manager.mode
    oldSpeakerphone = manager.isSpeakerphoneOn

    manager.mode = AudioManager.MODE_IN_COMMUNICATION
    manager.isSpeakerphoneOn = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        .setOnAudioFocusChangeListener {}
        .build()
      // Kept so the same request object is abandoned later.
      focusRequest = request
      manager.requestAudioFocus(request)
    } else {
      @Suppress("DEPRECATION")
      manager.requestAudioFocus(
        null,
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
      )
    }
  }

  private fun restoreAudioRoute() {
    // audioManager is cleared at the end, so a second call does nothing and does not restore stale
    // values.
    val manager = audioManager ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { manager.abandonAudioFocusRequest(it) }
    } else {
      @Suppress("DEPRECATION")
      manager.abandonAudioFocus(null)
    }
    focusRequest = null
    manager.isSpeakerphoneOn = oldSpeakerphone
    manager.mode = oldAudioMode
    audioManager = null
  }

  private fun emitError(message: String) {
    // Runs on whichever worker thread hit the failure.
    sendEvent("onAudioError", mapOf("message" to message))
  }

  companion object {
    /**
     * 320 samples at 16 kHz is 20 ms. 960 bytes is 480 frames, also 20 ms at 24 kHz.
     */
    private const val MIC_RATE = 16_000
    private const val PLAYBACK_RATE = 24_000
    private const val MIC_PACKET_SAMPLES = 320
    private const val MIC_PACKET_BYTES = MIC_PACKET_SAMPLES * 2
    private const val PLAYBACK_PACKET_BYTES = 960
  }
}
