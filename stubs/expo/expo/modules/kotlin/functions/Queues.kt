// Stand-in for the Expo modules host (expo.modules.kotlin): where an AsyncFunction runs.
package expo.modules.kotlin.functions

enum class Queues {
  MAIN,
  DEFAULT,
}
