package io.anima.visionrtc

import com.ss.bytertc.engine.data.CameraId

import expo.modules.kotlin.Promise

/**
 * Engine-level camera switch; resolves null while the module engine is null.
 */
class SwitchCameraPromiseFunction : (Array<out Any?>, Promise) -> Unit {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val isFacingUser = args[0] as Boolean
    promise.resolve(AnimaVisionRtcModule.engine?.switchCamera(if (isFacingUser) CameraId.CAMERA_ID_BACK else CameraId.CAMERA_ID_FRONT))
  }
}
