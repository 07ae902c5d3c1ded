/*
 * Supplies the reflected Kotlin type of Boolean when invoked.
 */
package io.anima.visionrtc

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeProvider5 : (() -> KType) {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
