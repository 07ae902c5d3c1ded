// Stand-in for the Expo modules host (expo.modules.kotlin): the base of a module's native views.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context)
