/*
 * Supplies the reflected KType of AnimaVisionPreview each time it is invoked.
 */
package io.anima.visionrtc

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AnimaVisionPreviewType : () -> KType {
  override fun invoke() = typeOf<AnimaVisionPreview>()
}
