package com.valtalia.enews.activities.pageview.digital;

import com.valtalia.enews.R;
import com.valtalia.enews.Util.Analytics;

import org.androidannotations.annotations.EActivity;

/**
 * Digital page view for issues laid out in portrait; the manifest fixes the screen orientation.
 */
@EActivity(R.layout.pageview)
public class PortraitPageViewActivity extends PageViewActivity {

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().activityStop(this);
    }
}
