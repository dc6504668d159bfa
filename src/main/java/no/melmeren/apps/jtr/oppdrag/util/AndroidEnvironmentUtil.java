/*
 * Static helpers that report app and device details. The app version name, version code and debug
 * flag are fixed values that ignore the context, while device model, OS release and VM name and
 * version are read from Build and from system properties.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.os.Build;

public class AndroidEnvironmentUtil {

    private AndroidEnvironmentUtil() {
    }

    public static String getAppVersion(Context context) {
        return "V7.24";
    }

    public static int getAppVersionCode(Context context) {
        return 45;
    }

    public static boolean getAppDebugMode(Context context) {
        return false;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidVmVersion() {
        // Each property falls back to "?" when it is absent, so the result always has the form
        // name/version.
        return System.getProperty("java.vm.name", "?") + "/" + System.getProperty("java.vm.version", "?");
    }
}
