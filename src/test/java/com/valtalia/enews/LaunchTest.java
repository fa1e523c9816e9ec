/*
 * At launch the portal home loads from the configured URL and device files and cookies are set up,
 * or, with no active network, the launch hands over to administration in offline mode.
 */
package com.valtalia.enews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import com.valtalia.enews.activities.administrationview.AdministrationActivity_;
import com.valtalia.enews.activities.portalview.PortalActivity_;
import com.valtalia.enews.protocol.files.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchSetsUpTheDeviceAndLoadsThePortalHome() {
        PortalActivity_ activity = Portal.launch().get();

        // The web view's last loaded URL must be exactly the portal URL set by Portal.launch.
        assertEquals(Portal.url(), Portal.loadedUrl(activity));
        assertTrue(FileManager.getFile("fontsizes.css").exists());
        assertTrue(FileManager.getFile("temp/cciobjects").isDirectory());
        // The cookie for the portal URL must carry "cci-os=Android".
        assertTrue(CookieManager.getInstance().getCookie(Portal.url()).contains("cci-os=Android"));
        // The offline bundle is fetched in the background, so its index.html is waited for rather
        // than asserted at once.
        Portal.waitFor(() -> FileManager.getFile("offline/index.html").exists());
    }

    @Test
    public void offlineLaunchOpensAdministrationInOfflineMode() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the shadow reports that no network is connected.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        PortalActivity_ activity = Portal.launch().get();

        // The portal finishes itself and starts administration with the boolean extra "offline"
        // set to true.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdministrationActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("offline", false));
    }
}
