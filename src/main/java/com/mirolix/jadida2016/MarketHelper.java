/*
 * Static helpers for store links: two checks of Build.MANUFACTURER, converters that take the
 * package out of a details?id= token and rebuild it for other stores, and a launcher that falls
 * back to a second link. The converters return an empty string whenever there is no package, so
 * callers can test the length.
 */
package com.mirolix.jadida2016;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Tells which store the device has and turns a Google Play link token ("details?id=PKG", say)
 * into the forms the other stores take.
 */
public final class MarketHelper {

    private MarketHelper() {
    }

    static boolean isAmazon() {
        // The comparison ignores case, so any capitalisation of the manufacturer string matches.
        return "amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package of a "details?id=PKG" token, or "" for any other token.
     */
    private static String getPackage(String token) {
        if (token == null || !token.startsWith("details?id=")) {
            return "";
        }
        String rest = token.substring("details?id=".length());
        // Query parameters after the id are dropped: details?id=com.x.y&hl=en gives com.x.y, and
        // details?id= alone gives an empty package.
        int end = rest.indexOf('&');
        return end < 0 ? rest : rest.substring(0, end);
    }

    /**
     * "android?p=PKG" for a "details?id=PKG" token, "" for any other.
     */
    static String getAmazonAppId(String token) {
        String pkg = getPackage(token);
        return pkg.length() > 0 ? "android?p=" + pkg : "";
    }

    /**
     * The Samsung Apps link for the token's package, or "" when there is no package or the
     * Samsung Apps store is not installed.
     */
    static String getSamsungAppId(Context context, String token) {
        String pkg = getPackage(token);
        if (pkg.length() == 0) {
            return "";
        }
        try {
            // getPackageInfo throws NameNotFoundException when that store package is absent; this
            // is how its presence is tested.
            context.getPackageManager().getPackageInfo("com.sec.android.app.samsungapps", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return "samsungapps://ProductDetail/" + pkg;
    }

    /**
     * Views url in a new task, or altUrl when no app takes url.
     */
    static void openLink(Context context, String url, String altUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // The fallback is tried only on ActivityNotFoundException. FLAG_ACTIVITY_NEW_TASK lets
            // a non-activity Context start either link.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(altUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
