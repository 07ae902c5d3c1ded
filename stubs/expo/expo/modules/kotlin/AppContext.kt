// Stand-in for the Expo modules host (expo.modules.kotlin): the app's context handed to modules.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
