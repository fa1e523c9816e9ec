package com.valtalia.enews.activities.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valtalia.enews.activities.portalview.PortalActivity_;

/**
 * Forwards the incoming data URI to the portal activity, reusing an existing instance rather than
 * stacking a new one, and closes itself.
 */
public class OAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, PortalActivity_.class);
        intent.setData(getIntent().getData());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
