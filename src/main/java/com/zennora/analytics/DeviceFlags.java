/*
 * Gathers device and environment checks into bit sets for reporting. getFlags fills a nine-bit
 * BitArray whose first five bits (emulator, su or test-keys, GPS provider, BLE, fingerprint
 * hardware) are computed once and cached, while the network, retry and debug bits are rewritten on
 * every call on that same shared instance. getNetworkFlags builds a fresh four-bit set each time.
 * Checks that need a permission or a system service return false when the permission, the service
 * or the context is missing.
 */
package com.zennora.analytics;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.List;

public class DeviceFlags {

    /**
     * Volatile so that the double-checked lock in getFlags hands a fully filled array to other
     * threads.
     */
    private static volatile BitArray cachedFlags = null;
    private static int debugState = -1;

    public static BitArray getFlags(Context context, boolean isRetry) {
        if (cachedFlags == null) {
            synchronized (DeviceFlags.class) {
                // The second null check inside the lock stops two threads from both building the
                // array.
                if (cachedFlags == null) {
                    BitArray flags = new BitArray(9);
                    flags.set(0, isEmulator(context));
                    flags.set(1, isRooted());
                    flags.set(2, hasGpsProvider(context));
                    flags.set(3, hasBluetoothLe(context));
                    flags.set(4, hasFingerprintSensor(context));
                    cachedFlags = flags;
                }
            }
        }
        // These bits change at runtime, so they are set on the cached array each call; every
        // caller gets the same object, and a later call overwrites what an earlier caller saw.
        cachedFlags.set(5, NetworkUtils.isNetworkAvailable(context));
        cachedFlags.set(6, NetworkUtils.isNetworkConnecting(context));
        cachedFlags.set(7, isRetry);
        cachedFlags.set(8, isDebugBuild(context));
        return cachedFlags;
    }

    public static BitArray getNetworkFlags(Context context) {
        BitArray bitArray = new BitArray(4);
        bitArray.set(0, DeviceInfo.isMainProcess(context));
        bitArray.set(1, NetworkUtils.isNetworkAvailable(context));
        bitArray.set(2, isBluetoothEnabled(context));
        bitArray.set(3, isAirplaneModeOn(context));
        return bitArray;
    }

    public static boolean isRooted() {
        // Either sign alone counts: a build tagged test-keys, or any one of the listed su or
        // superuser files existing.
        return hasTestKeys() || hasSuPath();
    }

    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasSuPath() {
        String[] paths = {
                "/system/app/Superuser.apk", "/system/app/Kinguser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
        };
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    public static boolean isEmulator(Context context) {
        try {
            // Substring checks on build fields; any exception here is reported as not an emulator.
            return (Build.HARDWARE.contains("goldfish")
                    || Build.PRODUCT.contains("sdk")
                    || Build.FINGERPRINT.contains("generic"));
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    public static boolean isBluetoothEnabled(Context context) {
        if (context == null || !DeviceUtils.hasBluetoothPermission(context)) {
            return false;
        }
        // BluetoothManager exists from API 18, so older devices report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                BluetoothAdapter adapter =
                        ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                if (adapter != null && adapter.isEnabled()) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public static boolean hasGpsProvider(Context context) {
        if (context == null || !DeviceUtils.hasLocationPermission(context)) {
            return false;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            List<String> providers = lm.getAllProviders();
            // Reports whether a GPS provider exists, not whether it is switched on.
            return providers != null && providers.contains(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    public static boolean hasFingerprintSensor(Context context) {
        if (context == null) {
            return false;
        }
        if (!DeviceUtils.hasFingerprintPermission(context)) {
            return false;
        }
        // FingerprintManager exists from API 23, so earlier devices report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                android.hardware.fingerprint.FingerprintManager fm =
                        (android.hardware.fingerprint.FingerprintManager)
                                context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fm != null && fm.isHardwareDetected()) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public static boolean hasBluetoothLe(Context context) {
        boolean hasFeature = false;

        try {
            // Any exception, such as one from a null context, leaves the result false.
            hasFeature = context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
        } catch (Exception e) {
        }

        return hasFeature;
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Reads the airplane-mode setting with a default of 0, so only a stored 1 counts as on.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    public static boolean isDebugBuild(Context context) {
        // -1: not checked yet, 1: debug build, 0: release build
        if (debugState != -1) {
            return (debugState == 1);
        }
        boolean isDebug = false;
        try {
            // Looks up the DEBUG field of the BuildConfig class in the app package by reflection;
            // if the class or field is missing, the result is false and that is cached too, so
            // later calls skip the lookup.
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            isDebug = (Boolean) clazz.getField("DEBUG").get(null);
        } catch (Throwable th) {
        }
        if (isDebug) {
            debugState = 1;
        } else {
            debugState = 0;
        }
        return isDebug;
    }

}
