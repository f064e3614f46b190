/*
 * Builds a device identifier string from a phone-derived ID and a Wi-Fi MAC address, with a
 * permission check guarding each source. getUid takes the ID from getDeviceID, or a random number
 * when that is null. It then appends the MAC from getWifiMacAddressFinal, strips colons and
 * lower-cases the result. The MAC lookup tries the wlan0 interface first, falls back to
 * WifiManager, and returns DEFAULT_MAC_ADDRESS when both give null.
 */
package com.calletro.ocvpnaio;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class CommonUtils {
    private static final String TAG = "CommonUtils";
    /**
     * Placeholder returned when no MAC can be read; once getUid strips the colons, it contributes
     * 020000000000.
     */
    public static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    /**
     * Returns false instead of throwing if the package manager call fails.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean result = false;
        try {
            if (context.getPackageManager().checkPermission(permission, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        } catch (Throwable thr) {
            Log.e(TAG, "checkPermission error", thr);
        }
        return result;
    }

    public static String getUid(Context context) {
        String uid = getDeviceID(context);
        if (uid == null) {
            // The random fallback changes on every call, so without a device ID two calls give
            // different uids. Example: ID abc and MAC AA:BB:CC:DD:EE:FF give abcaabbccddeeff.
            uid = Integer.toString(new Random().nextInt(Integer.MAX_VALUE));
        } 
        uid += getWifiMacAddressFinal(context);
        uid = uid.replace(":", "");
        uid = uid.toLowerCase();
        return uid;
    }

    // returns the device ID if allowed, otherwise null
    public static String getDeviceID(Context context) {
        String deviceID = null;
        try {
            // Manifest.permission.READ_PHONE_STATE is checked at runtime
            if (checkPermission(context, "android.permission.READ_PHONE_STATE")) {
                // Once the permission is granted, the value comes from PermissionUtils.getUUID; if
                // that is null, execution falls through and the method returns null.
                deviceID = PermissionUtils.getUUID();

                if (deviceID != null) {
                    return deviceID;
                }
            } else {
                Log.e(TAG, "Could not get permission of android.permission.READ_PHONE_STATE");
            }
        } catch (Throwable thr) {
            Log.e(TAG, "get device id error", thr);
        }
        return deviceID;
    }

    private static String getMacAddrAndroidN(Context context) {
        try {
            DevicePolicyManager devicePolicyManager =
                    context.getSystemService(DevicePolicyManager.class);
            ComponentName admin = new DeviceAdminReceiver().getWho(context);
            return devicePolicyManager.getWifiMacAddress(admin);
        } catch (Exception e) {
            Log.e(TAG, "getMacAddrAndroidN error", e);
        }
        return null;
    }

    private static String getMacAddrByInterface(Context context) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, compared ignoring case, is considered; the first
                // match returns, even when its hardware address is null.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two upper-case hex digits plus a colon, and the trailing
                    // colon is then dropped, so bytes 0A 1B 2C 3D 4E 5F give 0A:1B:2C:3D:4E:5F.
                    mac.append(String.format("%02X:",b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (SocketException ex) {
            Log.e(TAG, "getMacAddrByInterface error", ex);
        }
        return null;
    }

    private static String getWifiMacAddress(Context context) {
        String mac = null;
        mac = getMacAddrByInterface(context);
        if (mac != null) {
            return mac;
        }

        // Manifest.permission.ACCESS_WIFI_STATE is checked at runtime
        if (checkPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            try {
                WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                // A missing WifiManager yields an empty string rather than null, so
                // getWifiMacAddressFinal passes it through and does not substitute the default
                // MAC.
                if (wifiMan == null) return "";
                return wifiMan.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
                Log.e(TAG, "get wifi address error", e);
            }
        } else {
            Log.e(TAG, "Could not get permission of android.permission.ACCESS_WIFI_STATE");
        }
        // Still null here when the permission is missing or the WifiManager call threw.
        return mac;
    }

    public static String getWifiMacAddressFinal(Context context) {
        String mac = getWifiMacAddress(context);
        return mac != null ? mac : DEFAULT_MAC_ADDRESS;
    }

}
