/*
 * Drives the module from the command line through JUnit. It fakes device state first, then builds
 * the module by reflection from the config's first Android module, and dispatches named calls
 * through a single definition. The device setup has to come before the calls, because the
 * functions read that state when they run.
 */
package expo.modules.wkitdeviceadmin

import android.app.Activity
import android.app.ActivityManager
import android.telephony.TelephonyManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.lang.management.ManagementFactory
import java.time.Duration

/**
 * The start: does the host's part on Robolectric's device. It registers the module that expo-module.config.json
 * names, calls each function named in -Dfunctions (a number after a name is its argument) and prints the results.
 * The device gets this machine's memory and uptime and a SIM on a network named "Robolectric".
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // The cast needs the com.sun.management MXBean, which adds total and free memory size; on a
    // JVM without it this line throws ClassCastException.
    val machine = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
    shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
      ActivityManager.MemoryInfo().apply { totalMem = machine.totalMemorySize; availMem = machine.freeMemorySize })
    // Moves the shadow clock forward by this JVM's uptime in milliseconds, so uptime read through
    // SystemClock reflects how long the process has run.
    ShadowSystemClock.advanceBy(Duration.ofMillis(ManagementFactory.getRuntimeMXBean().uptime))
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperatorName("Robolectric")

    val config = JSONObject(File("expo-module.config.json").readText())
    // Only the first listed module is loaded, and it needs a no-argument constructor.
    val module = Class.forName(config.getJSONObject("android").getJSONArray("modules").getString(0))
      .getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(app, Robolectric.buildActivity(Activity::class.java).setup().get())
    val definition = module.definition()
    val words = System.getProperty("functions", "").split(" ").filter { it.isNotBlank() }
    // A word that parses as an integer is taken as an argument, not a name: for "f 5 g", f is
    // called with 5 and g with none.
    words.forEachIndexed { i, name ->
      if (name.toIntOrNull() != null) return@forEachIndexed
      val argument = words.getOrNull(i + 1)?.toIntOrNull()
      val result = if (argument == null) definition.call(name) else definition.call(name, argument)
      println("${definition.name}.$name${argument?.let { "($it)" } ?: "()"} -> $result")
    }
  }
}
