// Stand-in for the Expo modules host (expo.modules.kotlin): a native module and the definition
// that it builds of its name, events, functions, view and lifecycle handlers.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext
  internal var eventSink: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = eventSink(name, body)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class AsyncFunctionComponent(internal val body: (List<Any?>, Promise) -> Unit) {
  internal var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) {
  val props = mutableMapOf<String, (View, Any?) -> Unit>()

  /**
   * The value is cast, not converted, unlike Expo, so a JS number given to an Int prop throws
   * ClassCastException.
   */
  inline fun <reified V : View, reified P> Prop(name: String, crossinline body: (V, P) -> Unit) {
    props[name] = { view, value -> body(view as V, value as P) }
  }
}

class ModuleDefinitionBuilder {
  var name = ""
  val events = mutableListOf<String>()
  val asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  var view: ViewDefinitionBuilder<*>? = null
  val onBackground = mutableListOf<() -> Unit>()
  val onDestroy = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(block)
  }

  /** An AsyncFunction without a Promise parameter resolves with its result, and rejects with what it throws. */
  fun async(name: String, body: (List<Any?>, Promise) -> Unit) =
    AsyncFunctionComponent { args, promise ->
      try {
        body(args, promise)
      } catch (e: Throwable) {
        promise.reject("ERR_FUNCTION_FAILED", e.message, e)
      }
    }.also { asyncFunctions[name] = it }

  fun AsyncFunction(name: String, body: () -> Any?) = async(name) { _, promise -> promise.resolve(result(body())) }

  /**
   * Arguments are cast, not converted as Expo does, so a JS number, a Double, given where Int is
   * declared throws ClassCastException, and async turns that into an ERR_FUNCTION_FAILED
   * rejection.
   */
  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) =
    async(name) { args, promise -> promise.resolve(result(body(args[0] as P0))) }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) =
    async(name) { args, promise -> promise.resolve(result(body(args[0] as P0, args[1] as P1))) }

  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> Any?,
  ) = async(name) { args, promise ->
    promise.resolve(result(body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3)))
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, Promise) -> Unit,
  ) = async(name) { args, promise ->
    body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, promise)
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { result(body()) }
  }

  /**
   * The same cast applies here, but a mismatch throws straight to callSync's caller.
   */
  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = { args -> result(body(args[0] as P0)) }
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onBackground += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  /** JS receives null where a function returns Unit. */
  fun result(value: Any?) = value.takeUnless { it == Unit }
}
