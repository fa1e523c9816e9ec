/*
 * Shared helpers start the local portal server from stubs/portal/site once, launch PortalActivity_
 * against it, and drive and inspect the activities the tests create. launch() always calls reset()
 * first, because IssueManager's downloaders and Notifier's listener lists are static and survive
 * from one test to the next; reset() reaches them by reflection. waitFor() is the common way to
 * wait: it idles the main looper and sleeps until a condition holds, so background downloads can
 * finish. open(), downloaded() and the view searches all build on it and on tap().
 */
package com.valtalia.enews;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valtalia.enews.activities.portalview.PortalActivity_;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.IssueDownloadState;
import com.valtalia.enews.protocol.http.BackgroundDownloader;
import com.valtalia.enews.protocol.internal.IssueManager;
import com.valtalia.enews.protocol.notification.Notifier;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import portal.PortalServer;

/** The stand-in portal from stubs/ on a free port, and the device's part of a launch. */
public final class Portal {
    /**
     * A relative path, resolved against the directory the tests run in.
     */
    public static final File SITE = new File("stubs/portal/site");
    public static final String REPLICA = "issues/replica.epub";
    public static final String DIGITAL = "issues/digital/content.epub";
    /**
     * Set once by url(); the server started then serves every later test in the same JVM.
     */
    private static String url;

    private Portal() {
    }

    /** The portal's URL, with the server started on first use. */
    public static synchronized String url() {
        if (url == null) {
            try {
                // Port 0 lets the server choose a free port, read back from its bound address.
                url = "http://127.0.0.1:" + PortalServer.start(0, SITE).getAddress().getPort() + "/";
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return url;
    }

    /** Points the settings at the stand-in, mounts storage and launches the portal home. */
    public static ActivityController<PortalActivity_> launch() {
        // Downloads from a previous test must stop before this launch, or they could write into
        // this test's storage or registry.
        reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("portal_url", url()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() runs the activity through create, start and resume, so the home page has been
        // requested on return.
        return Robolectric.buildActivity(PortalActivity_.class).setup();
    }

    /** IssueManager's downloaders by issue id, as it registers them. */
    @SuppressWarnings("unchecked")
    public static Map<String, BackgroundDownloader> downloaders() throws ReflectiveOperationException {
        Field downloaders = IssueManager.class.getDeclaredField("backgroundDownloaders");
        downloaders.setAccessible(true);
        // A null target reads the static field; the map returned is IssueManager's own, so
        // clearing it clears the registry.
        return (Map<String, BackgroundDownloader>) downloaders.get(null);
    }

    /**
     * The app keeps its downloads and listeners in static fields, which outlive a test under
     * Robolectric: downloads still running are finished and all listeners dropped.
     */
    public static void reset() {
        try {
            Map<String, BackgroundDownloader> running = downloaders();
            Field executor = BackgroundDownloader.class.getDeclaredField("executor");
            executor.setAccessible(true);
            for (BackgroundDownloader downloader : running.values()) {
                // Each downloader is stopped and its executor drained, waiting up to 20 seconds,
                // so no task is still running when the next test starts.
                downloader.stop();
                ((ExecutorService) executor.get(downloader)).shutdown();
                ((ExecutorService) executor.get(downloader)).awaitTermination(20, TimeUnit.SECONDS);
            }
            // Emptied only after every executor has finished.
            running.clear();
            // Every List field of Notifier is cleared, so listeners of finished activities get no
            // later events.
            for (Field field : Notifier.class.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    ((List<?>) field.get(null)).clear();
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Reflection or interruption failures are rethrown unchecked so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** Taps a link of the activity's web view, as the page's own navigation would. */
    public static boolean tap(Activity activity, String link) {
        WebView webView = activity.findViewById(R.id.webView);
        // Calls the client directly, as a click in the page would; the result tells whether the
        // app took the link.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    }

    /** Taps the portal's link to an issue and waits until it opens; returns the intent that opens it. */
    public static Intent open(Activity portal, String path) {
        tap(portal, "cci-epub" + url().substring(4) + path);
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        waitFor(() -> shadowOf(portal).peekNextStartedActivity() != null);
        return shadowOf(portal).getNextStartedActivity();
    }

    public static Issue downloaded(String id) {
        // Waits until the issue is both registered and marked DOWNLOADED.
        waitFor(() -> IssueManager.get(id) != null
                && IssueManager.get(id).getDataState().getDownloadState() == IssueDownloadState.DOWNLOADED);
        return IssueManager.get(id);
    }

    /** The first view of that type in the tree, depth first. */
    public static <T> T find(View view, Class<T> type) {
        // Gathers every match and keeps the first, so the whole tree is always searched.
        return findAll(view, type, new ArrayList<T>()).stream().findFirst().orElse(null);
    }

    /** Every view of that type in the tree, depth first. */
    public static <T> List<T> findAll(View view, Class<T> type, List<T> found) {
        // Pre-order: a view is added before its children, and matches go into the caller's list.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findAll(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** The URLs that the web views in the tree loaded last. */
    public static List<String> loadedUrls(View root) {
        List<String> urls = new ArrayList<String>();
        // One entry per web view, in the order of the depth-first search.
        for (WebView webView : findAll(root, WebView.class, new ArrayList<WebView>())) urls.add(shadowOf(webView).getLastLoadedUrl());
        return urls;
    }

    /** The URL that the activity's web view loaded last. */
    public static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, while background downloads go on. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20-second deadline is checked before each round, so a wait can run one round past it
        // before failing.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Each round runs posted main-thread work, then sleeps 10 ms so background threads can
            // make progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One last idle runs work posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
