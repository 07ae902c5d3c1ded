// Stand-in for the Expo modules host (expo.modules.kotlin), whose Android build needs a React
// Native app and a repository that is not reachable here.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
