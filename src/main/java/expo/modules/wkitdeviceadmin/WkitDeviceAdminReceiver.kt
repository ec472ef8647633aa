package expo.modules.wkitdeviceadmin

import android.app.admin.DeviceAdminReceiver

/**
 * The app's Device Admin receiver. WkitDeviceAdminModule names it as the admin component; the system
 * activates it through its manifest entry and res/xml/device_admin.xml.
 */
class WkitDeviceAdminReceiver : DeviceAdminReceiver()
