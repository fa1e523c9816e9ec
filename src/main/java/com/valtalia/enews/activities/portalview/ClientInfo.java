/*
 * Stores device and app details as cookies for the portal URL in the WebView CookieManager. The
 * details are device model, screen width and height in natural orientation, OS name, SDK level and
 * app version name. Each value is URL-encoded as UTF-8 and set as a name=value cookie. The static
 * addToCookieJar builds an instance and adds all cookies in one call.
 */
package com.valtalia.enews.activities.portalview;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ClientInfo {
    private static final String TAG = "ClientInfo";

    public static void addToCookieJar(Activity activity, String portalUrl) {
        (new ClientInfo(activity, portalUrl)).addCookies();
    }

    String portalUrl;
    Activity activity;

    public ClientInfo(Activity activity, String portalUrl) {
        this.activity = activity;
        this.portalUrl = portalUrl;

    }

    public void addCookies() {
        CookieManager cookieJar = CookieManager.getInstance();

        setPortalCookie(cookieJar, "cci-device-name", android.os.Build.MODEL);

        Rect size = new Rect();
        // getRectSize reports the size in the current orientation. For example, 1920x1080 at
        // ROTATION_90 is sent as width 1080 and height 1920.
        activity.getWindowManager().getDefaultDisplay().getRectSize(size);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // report dimensions as in the natural orientation; swap them when rotated by 90 or 270 degrees
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            setPortalCookie(cookieJar, "cci-screen-width", size.width());
            setPortalCookie(cookieJar, "cci-screen-height", size.height());
        } else {
            setPortalCookie(cookieJar, "cci-screen-width", size.height());
            setPortalCookie(cookieJar, "cci-screen-height", size.width());
        }

        setPortalCookie(cookieJar, "cci-os", "Android");
        // The SDK level goes through the int overload, so it is sent as a decimal string.
        setPortalCookie(cookieJar, "cci-os-version", Build.VERSION.SDK_INT);

        // This placeholder stays when there is no package manager or no package info.
        String appVersion = "<none>";
        try {
            PackageManager pm = activity.getPackageManager();
            if (pm != null) {
                PackageInfo pInfo = pm.getPackageInfo(activity.getPackageName(), 0);
                if (pInfo != null)
                    appVersion = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(TAG, "This apps own package name does not exist (should not happen)");
        }
        setPortalCookie(cookieJar, "cci-app-version", appVersion);
    }

    private void setPortalCookie(CookieManager cookieJar, String name, String value) {
        try {
            // A value containing a space, such as "A B", is encoded as "A+B", giving a cookie of
            // the form name=A+B.
            cookieJar.setCookie(portalUrl, String.format("%s=%s", name, URLEncoder.encode(value, "UTF-8")));
        } catch (UnsupportedEncodingException ueee) {
            Log.e(TAG, "UTF-8 is always available (this should never happen)");
        }
    }

    private void setPortalCookie(CookieManager cookieJar, String name, int value) {
        setPortalCookie(cookieJar, name, String.valueOf(value));
    }
}
