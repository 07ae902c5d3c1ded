/*
 * Shared helpers run an Expo module in a ModuleHost on Robolectric's application and drive the
 * main looper until asynchronous work finishes.
 */
package io.anima

import android.os.Looper
import android.util.Base64
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.modules.Module
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun host(module: Module) = ModuleHost(module, AppContext(RuntimeEnvironment.getApplication()))

/**
 * Advances Robolectric's paused main looper by the given virtual time, 10 ms by default, and runs
 * anything that falls due.
 */
fun idle(millis: Long = 10) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until done, for at most 10 s of real time. */
fun until(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    idle()
    // The short real sleep lets worker threads run between looper passes.
    Thread.sleep(2)
  }
}

/**
 * Calls a method and waits until its promise settles, then returns the promise so a test can check
 * its code, message or value.
 */
fun ModuleHost.settle(name: String, vararg args: Any?): HostPromise = call(name, *args).also { until { it.settled } }

/**
 * Returns the body of each recorded event with that name, in order, with a null body given as an
 * empty map.
 */
fun ModuleHost.events(name: String) = events.filter { it.first == name }.map { it.second.orEmpty() }

fun base64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

fun bytes(base64: Any?): ByteArray = Base64.decode(base64 as String, Base64.NO_WRAP)
