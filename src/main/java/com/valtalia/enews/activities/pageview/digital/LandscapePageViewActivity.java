package com.valtalia.enews.activities.pageview.digital;

import com.valtalia.enews.R;

import org.androidannotations.annotations.EActivity;

/**
 * Digital page view for issues laid out in landscape; the manifest fixes the screen orientation.
 * Analytics are tracked by the page view base class.
 */
@EActivity(R.layout.pageview)
public class LandscapePageViewActivity extends PageViewActivity {
}
