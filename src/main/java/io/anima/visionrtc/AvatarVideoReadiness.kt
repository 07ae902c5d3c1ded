/*
 * Reports true exactly once after both connect and render have happened, in either order, until
 * reset rearms it; e.g. render() gives false, then connect() gives true, then a second connect()
 * gives false.
 */
package io.anima.visionrtc

class AvatarVideoReadiness {
  private var connected = false
  private var rendered = false
  private var announced = false

  val hasRendered: Boolean
    get() = rendered

  fun connect(): Boolean {
    connected = true
    return ready()
  }

  fun render(): Boolean {
    rendered = true
    return ready()
  }

  fun reset() {
    connected = false
    rendered = false
    announced = false
  }

  private fun ready(): Boolean {
    if (!connected || !rendered || announced) return false
    announced = true
    return true
  }
}
