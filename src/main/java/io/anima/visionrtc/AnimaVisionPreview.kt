/*
 * Binds this view's TextureView in the module's shared state, either as the local camera preview
 * or as the avatar's video surface, and follows attach, detach and changes of remoteUserId.
 * Attaching adds the texture to localPreviews or sets it as avatarPreview, then asks the module to
 * rebind. Detaching, or changing remoteUserId, first undoes whichever role the texture holds.
 */
package io.anima.visionrtc

import android.content.Context
import android.view.TextureView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * Shows the local camera preview, or the avatar's video when remoteUserId is set, on one
 * TextureView that fills the view.
 */
class AnimaVisionPreview(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val texture = TextureView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

  /**
   * The setter unbinds under the old value before it stores the new one, so the texture never
   * holds both roles. It rebinds at once only while the view is attached.
   */
  var remoteUserId: String? = null
    set(value) {
      unbind()
      field = value
      if (isAttachedToWindow) bind()
    }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    bind()
  }

  override fun onDetachedFromWindow() {
    unbind()
    super.onDetachedFromWindow()
  }

  private fun bind() {
    if (remoteUserId == null) {
      AnimaVisionRtcModule.localPreviews.add(texture)
      AnimaVisionRtcModule.bindPreview()
    } else {
      AnimaVisionRtcModule.avatarPreview = texture
      AnimaVisionRtcModule.bindAvatarPreview()
    }
  }

  private fun unbind() {
    // remove returns false when the texture was not listed, so the module rebinds only when the
    // local list really changed.
    if (AnimaVisionRtcModule.localPreviews.remove(texture)) AnimaVisionRtcModule.bindPreview()
    // The identity check leaves another view's avatar binding in place.
    if (AnimaVisionRtcModule.avatarPreview === texture) {
      AnimaVisionRtcModule.avatarPreview = null
      AnimaVisionRtcModule.bindAvatarPreview()
    }
  }
}
