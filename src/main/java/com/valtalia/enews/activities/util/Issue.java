/*
 * Opens an issue in one of three reader activities, chosen by the issue type, its article-index
 * flag and whether the device is in tablet screen mode; the caller's class name goes along as the
 * parent.
 */
package com.valtalia.enews.activities.util;

import android.app.Activity;

import com.valtalia.enews.activities.articleview.ArticleViewActivity_;
import com.valtalia.enews.activities.pageview.digital.PageViewActivity;
import com.valtalia.enews.activities.pageview.replica.PageViewActivity_;

public class Issue {
    public static void open(com.valtalia.enews.model.Issue issue, Activity parent) {
        // Digital issues open the article view only on phones with the article index enabled, and
        // otherwise the digital page view. Other issues open the replica page view on tablets and
        // the article view on phones.
        if (issue.isDigital()) {
            if (!Device.isTabletScreenMode(parent) && issue.enabledArticleIndex()) {
                ArticleViewActivity_.intent(parent)
                        .issueId(issue.getId())
                        .parentActivity(parent.getClass().toString())
                        .start();
            }
            else {
                PageViewActivity.start(issue, parent, parent.getClass().toString());
            }
        }
        else {
            if (Device.isTabletScreenMode(parent)) {
                PageViewActivity_.intent(parent)
                        .issueId(issue.getId())
                        .parentActivity(parent.getClass().toString())
                        .start();
            }
            else {
                ArticleViewActivity_.intent(parent)
                        .issueId(issue.getId())
                        .parentActivity(parent.getClass().toString())
                        .start();
            }
        }
    }

}
