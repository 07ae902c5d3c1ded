/*
 * Returns seconds since boot, deep sleep included, as a Double, ignoring arguments.
 */
package io.anima.visionrtc

import android.os.SystemClock

class ElapsedRealtimeFunction : (Array<out Any?>) -> Any {
  override fun invoke(args: Array<out Any?>) = SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0
}
