/*
 * Exercises the vision RTC module's call lifecycle: connect and close, mute, camera, preview
 * binding, bot messages, level reports and failures. Tests reach the engine through
 * RTCEngine.current() and fire its handlers directly. Static result fields on RTCEngine and
 * RTCRoom decide how capture and joining turn out. destroy resets those fields after every test,
 * because they outlive the test instance.
 */
package io.anima.visionrtc

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ss.bytertc.engine.RTCEngine
import com.ss.bytertc.engine.RTCRoom
import com.ss.bytertc.engine.data.AudioPropertiesInfo
import com.ss.bytertc.engine.data.CameraId
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.data.MirrorType
import expo.modules.kotlin.HostPromise
import io.anima.bytes
import io.anima.events
import io.anima.host
import io.anima.idle
import io.anima.settle
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnimaVisionRtcModuleTest {
  private val host = host(AnimaVisionRtcModule())

  @After
  fun destroy() {
    // Destroying the host ends any call, and idling runs the work it posts to the main looper.
    host.destroy()
    idle()
    // The static results persist across tests, so each one is set back to success.
    RTCEngine.startAudioCaptureResult = 0
    RTCEngine.startVideoCaptureResult = 0
    RTCRoom.joinRoomResult = 0
    RTCRoom.stateAfterJoin = 0
  }

  private fun connect() = host.settle("connect", "app", "room", "user", "token", "bot")

  private fun failures() = host.events("onFailure").map { it["code"] }

  @Test
  fun connectJoinsOnRoomStateZeroAndCloseLeaves() {
    // A null code means connect resolved.
    assertEquals(null, connect().code)
    val engine = RTCEngine.current()
    val room = engine.room
    assertTrue(room.joined && engine.audioCapture)
    assertEquals("user", room.user.uid)
    // A second connect while a call is up rejects with RTC_BUSY.
    assertEquals("RTC_BUSY", connect().code)
    host.settle("close")
    // After close, the engine is gone, and the room was left and destroyed with audio capture off.
    assertNull(RTCEngine.current())
    assertTrue(!room.joined && room.destroyed && !engine.audioCapture)
  }

  @Test
  fun connectRejectsWithTheStepThatFailed() {
    // Each failing step rejects with its name and result value, and leaves no engine behind.
    RTCEngine.startAudioCaptureResult = -2
    assertEquals("RTC_AUDIO_CAPTURE_-2", connect().code)
    assertNull(RTCEngine.current())
    RTCEngine.startAudioCaptureResult = 0
    RTCRoom.joinRoomResult = -1
    assertEquals("RTC_JOIN_REJECTED_-1", connect().code)
    RTCRoom.joinRoomResult = 0
    // Joining succeeds, but the room reports a failed state afterwards. This also sends an
    // onFailure event.
    RTCRoom.stateAfterJoin = -1001
    assertEquals("RTC_JOIN_FAILED_-1001", connect().code)
    assertEquals(listOf("RTC_JOIN_FAILED_-1001"), failures())
    host.settle("close")
    // With no state after joining, connect waits. At 14.9 s of looper time it is still pending,
    // and at 15 s it rejects with RTC_TIMEOUT.
    RTCRoom.stateAfterJoin = null
    val timedOut = host.call("connect", "app", "room", "user", "token", "bot")
    idle(14_900)
    assertFalse(timedOut.settled)
    idle(100)
    assertEquals("RTC_TIMEOUT", timedOut.code)
    assertNull(RTCEngine.current())
    // Closing while connect is pending rejects it with RTC_CANCELLED.
    val cancelled = host.call("connect", "app", "room", "user", "token", "bot")
    idle()
    host.settle("close")
    assertEquals("RTC_CANCELLED", cancelled.code)
  }

  @Test
  fun muteAndCameraControlTheCall() {
    // Without a call, both controls reject with No call.
    assertEquals("No call", host.settle("setMuted", false).message)
    assertEquals("No call", host.settle("setCamera", true).message)
    connect()
    val engine = RTCEngine.current()
    host.settle("setMuted", true)
    assertFalse(engine.room.publishingAudio)
    host.settle("setMuted", false)
    assertTrue(engine.room.publishingAudio)
    host.settle("setCamera", true)
    assertTrue(engine.videoCapture && engine.room.publishingVideo)
    host.settle("setCamera", false)
    assertFalse(engine.videoCapture || engine.room.publishingVideo)
    // When camera capture fails to start, setCamera rejects and leaves neither capture nor
    // publishing on.
    RTCEngine.startVideoCaptureResult = -1
    assertEquals("Camera unavailable", host.settle("setCamera", true).message)
    assertFalse(engine.videoCapture || engine.room.publishingVideo)
    // false selects the back camera with no mirroring, and true selects the front camera mirrored
    // at render.
    host.settle("flipCamera", false)
    assertEquals(CameraId.CAMERA_ID_BACK to MirrorType.MIRROR_TYPE_NONE, engine.camera to engine.mirrorType)
    host.settle("flipCamera", true)
    assertEquals(CameraId.CAMERA_ID_FRONT to MirrorType.MIRROR_TYPE_RENDER, engine.camera to engine.mirrorType)
    // These functions are invoked directly with an argument array and a promise, outside the host,
    // and each one settles its promise. Passing true here yields the back camera.
    val muted = HostPromise().also { MuteAudioCaptureFunction()(arrayOf(true), it) }
    assertTrue(engine.audioCaptureMuted && muted.settled)
    val switched = HostPromise().also { SwitchCameraPromiseFunction()(arrayOf(true), it) }
    assertTrue(engine.camera == CameraId.CAMERA_ID_BACK && switched.settled)
  }

  @Test
  fun previewShowsTheLatestLocalView() {
    connect()
    val engine = RTCEngine.current()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val root = FrameLayout(activity).also(activity::setContentView)
    // Both views are created first, but only attached views bind as the local preview.
    val first = host.createView(activity) as ViewGroup
    val second = host.createView(activity) as ViewGroup
    root.addView(first)
    assertSame(first.getChildAt(0), engine.localCanvas.renderView)
    // The most recently attached view takes the local canvas, and removing it hands the canvas
    // back to the earlier view.
    root.addView(second)
    assertSame(second.getChildAt(0), engine.localCanvas.renderView)
    root.removeView(second)
    assertSame(first.getChildAt(0), engine.localCanvas.renderView)
    // Giving the remaining view a remoteUserId moves it to the avatar role, which leaves no local
    // render view.
    host.setProp(first, "remoteUserId", "renderer")
    assertNull(engine.localCanvas.renderView)
  }

  @Test
  fun botMessagesAndLocalLevelsReachJs() {
    connect()
    val engine = RTCEngine.current()
    val handler = engine.room.handler
    // Bot messages count whether they are sent to the room or to the user. Another sender's
    // message and the 131_081-byte message send no onBinary event.
    handler.onRoomBinaryMessageReceived("bot", ByteBuffer.wrap(byteArrayOf(1, 2, 3)))
    handler.onUserBinaryMessageReceived("bot", ByteBuffer.wrap(byteArrayOf(4)))
    handler.onRoomBinaryMessageReceived("someone", ByteBuffer.wrap(byteArrayOf(5)))
    handler.onRoomBinaryMessageReceived("bot", ByteBuffer.allocate(131_081))
    assertEquals(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4)), host.events("onBinary").map { bytes(it["base64"]).toList() })
    // Reported volumes map to levels: -30 gives 0.5, while -90 and 10 come out at 0.0 and 1.0. A
    // null report gives 0.0.
    for (volume in listOf(-30, -90, 10)) {
      engine.handler.onLocalAudioPropertiesReport(arrayOf(LocalAudioPropertiesInfo(AudioPropertiesInfo(0, volume))))
    }
    engine.handler.onLocalAudioPropertiesReport(null)
    assertEquals(listOf(0.5, 0.0, 1.0, 0.0), host.events("onLevel").map { it["level"] })
  }

  @Test
  fun engineErrorsAndTheBotLeavingAreFailures() {
    connect()
    val engine = RTCEngine.current()
    // An engine error and the bot leaving each send one onFailure, while another user leaving
    // sends none.
    engine.handler.onError(1002)
    engine.room.handler.onUserLeave("someone", 0)
    engine.room.handler.onUserLeave("bot", 0)
    idle()
    assertEquals(listOf("RTC_ENGINE_1002", "RTC_AGENT_LEFT"), failures())
  }
}
