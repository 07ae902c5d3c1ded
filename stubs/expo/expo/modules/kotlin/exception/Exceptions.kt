// Stand-in for the Expo modules host (expo.modules.kotlin): the errors modules throw.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context is lost")
}
