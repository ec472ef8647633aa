/*
 * Checks WkitDeviceAdminModule's functions on Robolectric by setting device state through shadows
 * and then calling each function by name. Each call builds a fresh module and AppContext, so the
 * only thing shared between calls is the Robolectric device state, which Robolectric resets
 * between tests. Admin actions are checked both ways: with the receiver made active through the
 * DevicePolicyManager shadow they succeed, and without it they answer false and have no effect.
 */
package expo.modules.wkitdeviceadmin

import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.app.admin.DevicePolicyManager.*
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import expo.modules.kotlin.AppContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WkitDeviceAdminModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * This is the admin component the module is expected to name; tests make it active, profile
   * owner or device owner through the dpm shadow.
   */
  private val admin = ComponentName(app, WkitDeviceAdminReceiver::class.java)
  private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
  private val keyguard = app.getSystemService(KeyguardManager::class.java)!!
  /**
   * A set-up activity, so that requestAdmin has something to launch the activation intent from.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /** Calls a function by name as the host does for the JavaScript side. */
  private fun call(name: String, vararg args: Any?, context: Context? = app, activity: Activity? = null): Any? {
    val module = WkitDeviceAdminModule()
    // The context defaults to app and the activity to null; passing a null context imitates a host
    // without a React context, which the fallback test relies on.
    module.appContext = AppContext(context, activity)
    return module.definition().call(name, *args)
  }

  /**
   * Registers a package carrying only the given ApplicationInfo flags, so each test controls
   * whether it counts as a user, system or updated system app.
   */
  private fun install(name: String, flags: Int) = shadowOf(app.packageManager).installPackage(
    PackageInfo().apply {
      packageName = name
      applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags }
    })

  /**
   * Each call replaces the previous sticky battery intent. With no argument the intent has no
   * temperature extra, and with several the last putExtra wins.
   */
  private fun setBatteryTemperature(vararg extra: Int) = app.sendStickyBroadcast(
    Intent(Intent.ACTION_BATTERY_CHANGED).apply { extra.forEach { putExtra(BatteryManager.EXTRA_TEMPERATURE, it) } })

  @Test
  fun getInstalledPackagesKeepsUserAndUpdatedSystemAppsButDropsSystemApps() {
    install("com.example.notes", 0)
    install("com.example.system", ApplicationInfo.FLAG_SYSTEM)
    // Updated system apps carry both flags, yet the module is expected to keep them.
    install("com.example.updated", ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
    val packages = call("getInstalledPackages") as List<*>
    assertTrue(packages.containsAll(listOf("com.example.notes", "com.example.updated")))
    assertFalse(packages.contains("com.example.system"))
  }

  @Test
  fun getStorageEncryptionStatusMapsEachStatus() {
    // ACTIVE_PER_USER and ACTIVE_DEFAULT_KEY also count as on; only UNSUPPORTED maps to unknown,
    // and INACTIVE maps to off.
    mapOf(
      ENCRYPTION_STATUS_ACTIVE to "on", ENCRYPTION_STATUS_ACTIVE_PER_USER to "on",
      ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY to "on", ENCRYPTION_STATUS_INACTIVE to "off",
      ENCRYPTION_STATUS_UNSUPPORTED to "unknown",
    ).forEach { (status, expected) ->
      shadowOf(dpm).setStorageEncryptionStatus(status)
      assertEquals(expected, call("getStorageEncryptionStatus"))
    }
  }

  @Test
  fun getCarrierNameReadsTheOperatorAndTurnsBlankIntoNull() {
    val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    telephony.setNetworkOperatorName("Carrier One")
    assertEquals("Carrier One", call("getCarrierName"))
    // A whitespace-only name counts as blank, so the module gives null rather than the spaces.
    telephony.setNetworkOperatorName("  ")
    assertNull(call("getCarrierName"))
  }

  @Test
  fun getUptimeSecondsCountsWholeSecondsSinceBoot() {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(90))
    // The expected value is elapsedRealtime truncated to whole seconds, that is, the 90 seconds
    // plus the shadow clock's starting time, divided by 1000.
    assertEquals((SystemClock.elapsedRealtime() / 1000).toInt(), call("getUptimeSeconds"))
  }

  @Test
  fun getRamInfoGivesWholeMebibytes() {
    shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
      ActivityManager.MemoryInfo().apply { totalMem = 3_221_225_472; availMem = 1_073_741_825 })
    assertEquals(mapOf("total_mb" to 3072, "avail_mb" to 1024), call("getRamInfo"))
  }

  @Test
  fun getBatteryTemperatureGivesDegreesOrNullWhenUnavailable() {
    // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 316 gives 31.6; both -1 and a missing
    // extra give null.
    setBatteryTemperature(316)
    assertEquals(31.6, call("getBatteryTemperature"))
    setBatteryTemperature(-1)
    assertNull(call("getBatteryTemperature"))
    setBatteryTemperature()
    assertNull(call("getBatteryTemperature"))
  }

  @Test
  fun isIgnoringBatteryOptimizationsReadsThePowerManager() {
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call("isIgnoringBatteryOptimizations"))
  }

  @Test
  fun getAndroidIdReadsTheSettingAndTurnsBlankIntoNull() {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    assertEquals("9774d56d682e549c", call("getAndroidId"))
    // An empty setting counts as blank and gives null.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "")
    assertNull(call("getAndroidId"))
  }

  @Test
  fun eachFunctionFallsBackWithoutReactContext() {
    // With no React context every function returns its fallback without throwing, even when an
    // activity is present.
    mapOf(
      "getProtectionLevel" to "unmanaged", "requestAdmin" to false, "getInstalledPackages" to emptyList<String>(),
      "getStorageEncryptionStatus" to "unknown", "getCarrierName" to null, "lockNow" to false, "getRamInfo" to null,
      "getBatteryTemperature" to null, "isIgnoringBatteryOptimizations" to null, "getAndroidId" to null,
      "wipeData" to false,
    ).forEach { (name, fallback) -> assertEquals(name, fallback, call(name, context = null, activity = activity)) }
    // setPasswordPolicy takes an argument, so it is checked outside the map of no-argument calls.
    assertEquals(false, call("setPasswordPolicy", 6, context = null))
  }

  @Test
  fun getProtectionLevelGivesTheHighestLevelHeld() {
    // Roles are added one on top of another, so each assertion shows the highest role held wins:
    // device owner over profile owner over active admin.
    assertEquals("unmanaged", call("getProtectionLevel"))
    shadowOf(dpm).setActiveAdmin(admin)
    assertEquals("device_admin", call("getProtectionLevel"))
    shadowOf(dpm).setProfileOwner(admin)
    assertEquals("profile_owner", call("getProtectionLevel"))
    shadowOf(dpm).setDeviceOwner(admin)
    assertEquals("device_owner", call("getProtectionLevel"))
  }

  @Test
  fun requestAdminStartsTheActivationDialogOnlyWhileAdminIsInactive() {
    // While the admin is inactive, requestAdmin starts the ACTION_ADD_DEVICE_ADMIN dialog for this
    // receiver but still returns false.
    assertEquals(false, call("requestAdmin", activity = activity))
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(ACTION_ADD_DEVICE_ADMIN, intent.action)
    @Suppress("DEPRECATION")
    assertEquals(admin, intent.getParcelableExtra<ComponentName>(EXTRA_DEVICE_ADMIN))
    assertTrue(intent.getStringExtra(EXTRA_ADD_EXPLANATION)!!.startsWith("Activating device administration"))
    shadowOf(dpm).setActiveAdmin(admin)
    assertEquals(false, call("requestAdmin")) // no activity to start the dialog from
    // Once the admin is active it returns true and starts nothing.
    assertEquals(true, call("requestAdmin", activity = activity))
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun lockNowLocksTheScreen() {
    shadowOf(dpm).setActiveAdmin(admin)
    assertEquals(true, call("lockNow"))
    assertTrue(keyguard.isKeyguardLocked)
  }

  @Test
  fun wipeDataWipesTheDevice() {
    shadowOf(dpm).setActiveAdmin(admin)
    assertEquals(true, call("wipeData"))
    // wipeCalledTimes counts wipeData calls on the shadow, so exactly one call reached the
    // DevicePolicyManager.
    assertEquals(1L, shadowOf(dpm).wipeCalledTimes)
  }

  @Test
  fun setPasswordPolicySetsNumericQualityAndClampsTheLength() {
    shadowOf(dpm).setActiveAdmin(admin)
    // Requested lengths are clamped to 4..16: 2 becomes 4, 20 becomes 16 and 6 stays 6, and the
    // quality is numeric each time.
    mapOf(6 to 6, 2 to 4, 20 to 16).forEach { (asked, set) ->
      assertEquals(true, call("setPasswordPolicy", asked))
      assertEquals(PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin))
      assertEquals(set, dpm.getPasswordMinimumLength(admin))
    }
  }

  @Test
  fun adminActionsAnswerFalseAndDoNothingWhileAdminIsInactive() {
    assertEquals(false, call("lockNow"))
    assertEquals(false, call("wipeData"))
    assertEquals(false, call("setPasswordPolicy", 6))
    assertFalse(keyguard.isKeyguardLocked)
    assertEquals(0L, shadowOf(dpm).wipeCalledTimes)
    shadowOf(dpm).setActiveAdmin(admin) // the policy can be read only by an active admin
    // A length of 0 shows that setPasswordPolicy left no policy behind while the admin was
    // inactive.
    assertEquals(0, dpm.getPasswordMinimumLength(admin))
  }

  @Test
  fun manifestRegistersTheReceiverAsDeviceAdminWithItsPolicies() {
    // Finds the receivers in this package that answer DEVICE_ADMIN_ENABLED; single() fails unless
    // exactly one is declared.
    val receiver = app.packageManager.queryBroadcastReceivers(
      Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName), PackageManager.GET_META_DATA
    ).single()
    // The system binds only admin receivers that are protected by BIND_DEVICE_ADMIN.
    assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, receiver.activityInfo.permission)
    // DeviceAdminInfo parses the receiver's device-admin meta-data and throws if it is missing or
    // malformed.
    val info = DeviceAdminInfo(app, receiver)
    assertEquals(admin, info.component)
    listOf(DeviceAdminInfo.USES_POLICY_FORCE_LOCK, DeviceAdminInfo.USES_POLICY_WIPE_DATA, DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD)
      .forEach { assertTrue(info.usesPolicy(it)) }
  }
}
