package io.anima.visionrtc

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the String KType; typeOf runs on every call.
 */
internal object StringTypeProvider12 : (() -> KType) {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
