/*
 * Runs one Robolectric test as a program. main stores the portal URL in a system property, runs
 * start through JUnitCore and turns the result into the exit code. start copies that property into
 * the default shared preferences under portal_url before the portal activity is built, and marks
 * external storage mounted. It then pumps the main looper until offline/index.html exists or the
 * rounds run out, and prints the title, the loaded URL, the offline folder's files and every issue
 * IssueManager knows.
 */
package com.valtalia.enews;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valtalia.enews.activities.portalview.PortalActivity_;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.files.FileManager;
import com.valtalia.enews.protocol.internal.IssueManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app under Robolectric, its host here, against a running portal (the README's start
 * command): it points the portal setting at the given URL, launches the portal home with the
 * network up and storage mounted, lets the startup work finish and prints what the app shows.
 * Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        System.setProperty("portal.url", args.length > 0 ? args[0] : "http://127.0.0.1:8080/");
        // The exit code is 0 only when the test passes and 1 otherwise, so a script can check the
        // run.
        System.exit(new JUnitCore().run(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        // commit writes synchronously, so the URL is stored before the activity below is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("portal_url", System.getProperty("portal.url")).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PortalActivity_ activity = Robolectric.buildActivity(PortalActivity_.class).setup().get();

        File offline = FileManager.getFile("offline");
        // At most 300 rounds of idling plus a 10 ms sleep, about three seconds, so the run ends
        // with output even when the bundle never arrives.
        for (int i = 0; i < 300 && !new File(offline, "index.html").exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Title:       " + activity.getTitle());
        System.out.println("Web view:    " + Portal.loadedUrl(activity));
        String[] files = offline.list();
        // File.list gives null when offline is missing or is not a directory.
        System.out.println("offline/:    " + (files == null ? "(not fetched)" : Arrays.toString(files)));
        for (Issue issue : IssueManager.getIssues()) {
            System.out.println("Issue:       " + issue.getId() + " " + issue.getPublicationName() + " "
                    + issue.getDate() + " " + issue.getDataState().getDownloadState());
        }
    }
}
