/*
 * Switches the module engine's camera based on a Boolean first argument, returning the engine's
 * result, or null when there is no engine.
 */
package io.anima.visionrtc

import com.ss.bytertc.engine.data.CameraId

class SwitchCameraArgsFunction : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
    val isFacingUser = args[0] as Boolean
    return AnimaVisionRtcModule.engine?.switchCamera(if (isFacingUser) CameraId.CAMERA_ID_BACK else CameraId.CAMERA_ID_FRONT)
  }
}
