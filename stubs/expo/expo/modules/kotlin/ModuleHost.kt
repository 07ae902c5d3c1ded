// Stand-in for the Expo modules host (expo.modules.kotlin): the host's side, what a React Native
// app does with a module. It calls functions by name with JS-like arguments, runs MAIN-queue work
// on the main looper and the rest on the module's own thread, receives events, creates the
// registered view and sets its props, and delivers the background and destroy events.
package expo.modules.kotlin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ModuleHost(module: Module, val appContext: AppContext) {
  val definition = module.also { it.appContext = appContext }.definition()
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
  var onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }
  private val main = Handler(Looper.getMainLooper())
  private val queue = Executors.newSingleThreadExecutor { Thread(it, definition.name).apply { isDaemon = true } }

  init {
    module.eventSink = { name, body ->
      events += name to body
      onEvent(name, body)
    }
  }

  fun call(name: String, vararg args: Any?): HostPromise {
    val function = definition.asyncFunctions.getValue(name)
    val promise = HostPromise()
    val run = Runnable { function.body(args.toList(), promise) }
    if (function.queue == Queues.MAIN) main.post(run) else queue.execute(run)
    return promise
  }

  fun callSync(name: String, vararg args: Any?): Any? = definition.functions.getValue(name)(args.toList())

  fun createView(context: Context): View =
    definition.view!!.viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) = definition.view!!.props.getValue(name)(view, value)

  fun enterBackground() = definition.onBackground.forEach { it() }

  fun destroy() = definition.onDestroy.forEach { it() }
}

/** A JS promise: it keeps the first settlement. */
class HostPromise : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null
  @Volatile var settled = false
    private set

  override fun resolve(value: Any?) = settle { this.value = value }

  override fun reject(code: String, message: String?, cause: Throwable?) = settle {
    this.code = code
    this.message = message
  }

  @Synchronized
  private fun settle(record: () -> Unit) {
    if (settled) return
    record()
    settled = true
  }

  override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
}
