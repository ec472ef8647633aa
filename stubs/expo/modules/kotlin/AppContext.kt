// Stand-in for Expo's runtime (the host program): just what WkitDeviceAdminModule reads of its app context.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
