package expo.modules.wkitdeviceadmin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * WkitDeviceAdminModule
 *
 * Provides the JS layer with the ability to read the device's current
 * management level, trigger admin activation, and read device properties.
 *
 * All calls degrade gracefully when the app is not an active Device Admin —
 * they throw a SecurityException internally, which we catch and return a
 * safe fallback.
 */
class WkitDeviceAdminModule : Module() {
  /**
   * These getters are evaluated on each access. A missing React context throws here, and each
   * function's catch turns that into its fallback value.
   */
  private val context get() = appContext.reactContext ?: throw IllegalArgumentException("React context unavailable")
  private val dpm get() = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
  private val adminComponent get() = ComponentName(context, WkitDeviceAdminReceiver::class.java)

  override fun definition() = ModuleDefinition {
    Name("WkitDeviceAdmin")

    /**
     * Returns the highest protection level this app holds.
     * "device_owner" > "profile_owner" > "device_admin" > "unmanaged"
     */
    Function("getProtectionLevel") {
      try {
        // The first matching branch wins, so the check order gives the highest level. A device or
        // profile owner can also be an active admin.
        when {
          dpm.isDeviceOwnerApp(context.packageName)  -> "device_owner"
          dpm.isProfileOwnerApp(context.packageName) -> "profile_owner"
          dpm.isAdminActive(adminComponent)           -> "device_admin"
          else                                        -> "unmanaged"
        }
      } catch (e: Throwable) {
        "unmanaged"
      }
    }

    /**
     * Opens the Android system Device Admin activation dialog.
     * The user must explicitly tap "Activate" — this cannot be done silently.
     * Returns true if admin is already active, false if the dialog was shown.
     */
    AsyncFunction("requestAdmin") {
      try {
        // With no foreground activity there is nothing to launch the dialog from, so false is
        // returned without checking admin state.
        val activity = appContext.currentActivity ?: return@AsyncFunction false
        if (!dpm.isAdminActive(adminComponent)) {
          val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            putExtra(
              DevicePolicyManager.EXTRA_ADD_EXPLANATION,
              "Activating device administration lets your IT team harden this device against removal and locate it if lost."
            )
          }
          activity.startActivity(intent)
        }
        // The activation dialog completes asynchronously, so right after startActivity this still
        // reads false; true comes back only when admin was already active before the call.
        dpm.isAdminActive(adminComponent)
      } catch (e: Throwable) {
        false
      }
    }

    /**
     * Returns the list of user-installed app package names.
     * System apps are excluded.
     */
    AsyncFunction("getInstalledPackages") {
      try {
        @Suppress("DEPRECATION")
        context.packageManager.getInstalledPackages(0)
          .filter { pkg ->
            val flags = pkg.applicationInfo?.flags ?: return@filter false
            // Keep non-system apps and updated system apps
            (flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM == 0) ||
            (flags and android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0)
          }
          .mapNotNull { it.packageName }
      } catch (e: Throwable) {
        emptyList<String>()
      }
    }

    /**
     * Returns the current storage encryption status as a string.
     */
    AsyncFunction("getStorageEncryptionStatus") {
      try {
        // All three active variants report "on"; any unlisted status becomes "unknown".
        when (dpm.storageEncryptionStatus) {
          DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE          -> "on"
          DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER -> "on"
          DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY -> "on"
          DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE        -> "off"
          else                                                  -> "unknown"
        }
      } catch (e: Throwable) {
        "unknown"
      }
    }

    /**
     * Returns the current network operator name (carrier).
     * Returns null when telephony services are unavailable.
     */
    Function("getCarrierName") {
      try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE)
          as? android.telephony.TelephonyManager
        // A blank operator name is treated the same as an unavailable one and becomes null.
        tm?.networkOperatorName?.takeIf { it.isNotBlank() }
      } catch (e: Throwable) {
        null
      }
    }

    /**
     * Locks the screen immediately.
     * Requires Device Admin with FORCE_LOCK policy.
     */
    AsyncFunction("lockNow") {
      try {
        // Without active admin this returns false instead of calling into the policy manager.
        if (dpm.isAdminActive(adminComponent)) {
          dpm.lockNow()
          true
        } else {
          false
        }
      } catch (e: Throwable) {
        false
      }
    }

    /**
     * Returns seconds since device boot.
     */
    Function("getUptimeSeconds") {
      try {
        (android.os.SystemClock.elapsedRealtime() / 1000L).toInt()
      } catch (e: Throwable) {
        null
      }
    }

    /**
     * Returns RAM info: { total_mb, avail_mb }.
     */
    Function("getRamInfo") {
      try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val info = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // Integer division truncates to whole mebibytes, so 3,221,225,472 bytes gives 3072.
        mapOf(
          "total_mb" to (info.totalMem / (1024L * 1024L)).toInt(),
          "avail_mb" to (info.availMem / (1024L * 1024L)).toInt(),
        )
      } catch (e: Throwable) {
        null
      }
    }

    /**
     * Returns the battery temperature in Celsius (one decimal place).
     * Derived from the sticky BATTERY_CHANGED broadcast, which reports
     * tenths of a degree (316 → 31.6).
     * Returns null when the value is unavailable.
     */
    Function("getBatteryTemperature") {
      try {
        // A null receiver only fetches the current sticky BATTERY_CHANGED intent and registers
        // nothing, so there is nothing to unregister.
        val batteryIntent = context.registerReceiver(
          null,
          android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val raw = batteryIntent
          ?.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
          ?: Int.MIN_VALUE
        // Int.MIN_VALUE marks a missing extra or missing sticky intent, and -1 is also treated as
        // unavailable; any other reading is tenths of a degree, so 316 gives 31.6.
        if (raw == Int.MIN_VALUE || raw == -1) null else raw / 10.0
      } catch (e: Throwable) {
        null
      }
    }

    /**
     * Returns whether the app is exempt from battery optimisation (Doze mode).
     * Returns null on failure.
     */
    Function("isIgnoringBatteryOptimizations") {
      try {
        val pm = context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        pm.isIgnoringBatteryOptimizations(context.packageName)
      } catch (e: Throwable) {
        null
      }
    }

    /**
     * Returns the Android ID, or null when it is unavailable or blank.
     */
    Function("getAndroidId") {
      try {
        val androidId = android.provider.Settings.Secure.getString(
          context.contentResolver,
          android.provider.Settings.Secure.ANDROID_ID
        )
        // A blank ID is returned as null, the same as a missing one.
        androidId?.takeIf { it.isNotBlank() }
      } catch (e: Throwable) {
        null
      }
    }

    /**
     * Wipes all data from the device.
     * DANGEROUS — only call after explicit admin confirmation.
     * Returns true if the wipe was initiated, false on failure.
     */
    AsyncFunction("wipeData") {
      try {
        if (dpm.isAdminActive(adminComponent)) {
          // A flags value of 0 requests no extra wipe options. A true result only means this call
          // returned without throwing.
          dpm.wipeData(0)
          true
        } else {
          false
        }
      } catch (e: Throwable) {
        false
      }
    }

    /**
     * Sets password quality to numeric and minimum length (clamped to 4..16).
     * Requires an active Device Admin.
     * Returns true if the policy was applied, false otherwise.
     */
    AsyncFunction("setPasswordPolicy") { minLength: Int ->
      try {
        if (dpm.isAdminActive(adminComponent)) {
          val comp = adminComponent
          // Quality is set before length. The length is clamped, so 2 becomes 4 and 20 becomes 16.
          dpm.setPasswordQuality(comp, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
          dpm.setPasswordMinimumLength(comp, minLength.coerceIn(4, 16))
          true
        } else {
          false
        }
      } catch (e: Throwable) {
        // silently ignore if insufficient privileges
        false
      }
    }
  }
}
