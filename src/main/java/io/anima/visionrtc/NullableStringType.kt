/*
 * Supplies the reflected KType for a nullable String on each invocation.
 */
package io.anima.visionrtc

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableStringType : () -> KType {
  override fun invoke() = typeOf<String?>()
}
