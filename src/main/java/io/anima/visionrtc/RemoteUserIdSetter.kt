/*
 * Copies the given remote user id onto an AnimaVisionPreview.
 */
package io.anima.visionrtc

internal object RemoteUserIdSetter : ((AnimaVisionPreview, String?) -> Unit) {
  override fun invoke(view: AnimaVisionPreview, remoteUserId: String?) {
    view.remoteUserId = remoteUserId
  }
}
