/*
 * Subclasses get both steps by calling through to super; the cookie manager is process-wide, so
 * each call affects every web view in the app.
 */
package com.valtalia.enews.cookiemanager;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;

/**
 * Base of the activities with web views: cookies are accepted while the activity lives and are
 * written to storage whenever it leaves the foreground.
 */
public class CookieManagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // flush writes the in-memory cookies to persistent storage, so they outlive the process if
        // it is killed in the background.
        CookieManager.getInstance().flush();
    }
}
