package com.zennora.analytics;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission checks made before reading device state; a missing permission, or any error, reads
 * as not granted.
 */
public class DeviceUtils {
    private static boolean granted(Context context, String name) {
        try {
            return context.getPackageManager().checkPermission(name, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean canAccessWifiState(Context context) {
        return granted(context, permission.ACCESS_WIFI_STATE);
    }

    public static boolean canReadNetworkInfo(Context context) {
        return granted(context, permission.ACCESS_NETWORK_STATE);
    }

    public static boolean canReadPhoneState(Context context) {
        return granted(context, permission.READ_PHONE_STATE);
    }

    public static boolean hasBluetoothPermission(Context context) {
        return granted(context, permission.BLUETOOTH);
    }

    public static boolean hasFingerprintPermission(Context context) {
        return granted(context, permission.USE_FINGERPRINT);
    }

    public static boolean hasLocationPermission(Context context) {
        return granted(context, permission.ACCESS_FINE_LOCATION)
                || granted(context, permission.ACCESS_COARSE_LOCATION);
    }
}
