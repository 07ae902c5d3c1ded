/*
 * Supplies the reflected KType for a non-null String on each invocation.
 */
package io.anima.visionrtc

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringArgType3 : () -> KType {
  override fun invoke() = typeOf<String>()
}
