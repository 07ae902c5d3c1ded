/*
 * Supplies the reflected KType for Boolean on each invocation.
 */
package io.anima.visionrtc

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SwitchCameraBooleanType : () -> KType {
  override fun invoke() = typeOf<Boolean>()
}
