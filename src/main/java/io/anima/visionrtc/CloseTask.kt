/*
 * Wraps module.close() as a Runnable so it can be posted.
 */
package io.anima.visionrtc

internal class CloseTask(private val module: AnimaVisionRtcModule) : Runnable {
  override fun run(){
    module.close()
  }
}
