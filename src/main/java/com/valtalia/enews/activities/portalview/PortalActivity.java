/*
 * Hosts the web portal in a WebView and starts a new instance of itself for each portal sub-page,
 * so that back and up navigation walk a stack of activities. The root instance, started without a
 * url extra, prepares storage, issue handling, cookies and offline downloads, or it shows an error
 * dialog and finishes when storage cannot be set up. PortalWebViewClient decides which link taps
 * stay in the page, open a child instance or start an issue download. For an issue download,
 * startDownloadInitialization builds the progress, opening and failure dialogs and hands them to a
 * DownloadInitializationCallback. Children return back and reload flags to their parent through
 * activity results.
 */
package com.valtalia.enews.activities.portalview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalia.enews.R;
import com.valtalia.enews.Util.Analytics;
import com.valtalia.enews.Util.Preferences;
import com.valtalia.enews.activities.LastIssuePage;
import com.valtalia.enews.activities.administrationview.AdministrationActivity_;
import com.valtalia.enews.activities.articleview.FontSizeHandler;
import com.valtalia.enews.activities.settingsview.SettingsActivity_;
import com.valtalia.enews.cookiemanager.CookieManagerActivity;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.files.FileManager;
import com.valtalia.enews.protocol.http.DownloadInitializer;
import com.valtalia.enews.protocol.http.OfflineDownloader;
import com.valtalia.enews.protocol.internal.InternalURLHandler;
import com.valtalia.enews.protocol.internal.IssueManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.issueoverview)
@OptionsMenu(R.menu.issueoverview)
public class PortalActivity extends CookieManagerActivity {

  private static final String TAG = "PortalActivity";
  /**
   * Request code for child instances; onActivityResult only acts on results that carry it.
   */
  private static int NAVIGATE_PORTAL_REQUEST = 1;
  /**
   * Result extra telling the parent to finish as well.
   */
  private static String BACK_NEEDED_EXTRA = "backNeeded";
  /**
   * Result extra telling the parent to reload its page.
   */
  private static String RELOAD_NEEDED_EXTRA = "reloadNeeded";
  /**
   * Static, so it is shared by every instance in the stack; each onCreate reads it again from
   * preferences, and setupWebView uses it for the web client.
   */
  private static String portalUrl;

  /**
   * Null marks the root instance, and onCreate then replaces it with the portal url.
   */
  @Extra
  protected String url;

  @ViewById
  protected WebView webView;

  @ViewById
  protected LinearLayout webViewContainer;

  private UriUtils uriUtils;
  /**
   * True only for the root instance, which has no parent to receive a result or to send back to.
   */
  private boolean home;

  /**
   * Reload this page on the next onResume; onResume clears it there.
   */
  private boolean reloadNeeded;
  /**
   * Sent to the parent on finish; once set it is never cleared in this instance.
   */
  private boolean reloadNeededForParents;
  /**
   * Set by PortalWebViewClient and onNewIntent, and cleared by onPause and makeReloadNeeded.
   */
  private boolean authInProgress;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Default preference values are written before the portal url is read from preferences.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
    portalUrl = Preferences.getPortalUrl(this);
    uriUtils = new UriUtils(this, Uri.parse(portalUrl));

    // Only the root instance does the app-wide setup; child instances get the up arrow instead.
    if (url == null) {
      home = true;
      url = portalUrl;

      if (FileManager.initialize(this)) {
        IssueManager.initialize();
        ClientInfo.addToCookieJar(this, portalUrl);

        new OfflineDownloader(portalUrl).execute();

        DownloadInitializer.cleanup();
        FontSizeHandler.createFontSizesCssIfNotExists();
      } else {
        // No primary external storage mounted, so no internal downloads can be done.
        new AlertDialog.Builder(this)
            .setTitle(R.string.no_primary_external_mount_title)
            .setMessage(R.string.no_primary_external_mount_message)
            .setPositiveButton(R.string.no_primary_external_mount_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                finish();
              }
            })
            .create()
            .show();
      }
    } else {
      home = false;

      // Show the up navigation in the action bar.
      if (getActionBar() != null) {
        getActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Paired with webView.onPause in onPause.
    webView.onResume();

    Analytics.getInstance().activityStart(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // A pending reload wins, and in that case the intent's OAuth2 callback data is not checked on
    // this resume.
    if (reloadNeeded) {
      reloadNeeded = false;
      webView.reload();
    } else if (getIntent() != null) {
      Uri uri = getIntent().getData();
      // UriUtils recognises the callback and maps it to the uri to load; if that mapping yields
      // null, nothing is loaded.
      if (uriUtils.isOAuth2Callback(uri)) {
        uri = uriUtils.getOAuth2Callback(uri);

        if (uri != null) {
          Log.e(TAG, "onResume oauth2callback");
          webView.loadUrl(uri.toString());
        }
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    webView.onPause();

    // Android calls onNewIntent after onPause and before onResume, so an incoming OAuth2 callback
    // intent sets the flag again after this clear.
    setAuthInProgress(false);
  }

  @Override
  protected void onStop() {
    super.onStop();

    Analytics.getInstance().activityStop(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    webViewContainer.removeView(webView);
    webView.destroy();
  }

  @Override
  public void finish() {
    // Only a child has a parent waiting in onActivityResult, so only a child returns both flags
    // and slides back out with the mirror of the animation in navigatePortal.
    if (!home) {
      Intent data = new Intent();
      data.putExtra(BACK_NEEDED_EXTRA, backNeededForParents);
      data.putExtra(RELOAD_NEEDED_EXTRA, reloadNeededForParents);
      setResult(RESULT_OK, data);

      super.finish();
      overridePendingTransition(R.anim.issue_overview_browse_enter_left, R.anim.issue_overview_browse_exit_right);
    } else {
      super.finish();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Replacing the intent lets onResume's getIntent see the new callback data.
    setIntent(intent);

    if (uriUtils.isOAuth2Callback(intent.getData())) {
      setAuthInProgress(true);
    }
  }

  /**
   * Initiates an intent to open a new {@link PortalActivity} for a sub-page of the portal wherein
   * the user is currently navigating. I.e. for hierarchical navigation via {@link #finish()}.
   *
   * @param url the sub-page of the portal to open.
   */
  public void navigatePortal(String url) {
    Log.i(TAG, "Loading '" + url + "'");

    // The generated builder sets the url extra, so the new instance is never the root.
    Intent intent = PortalActivity_
        .intent(this)
        .url(url)
        .get();

    startActivityForResult(intent, NAVIGATE_PORTAL_REQUEST);
    overridePendingTransition(R.anim.issue_overview_browse_enter_right, R.anim.issue_overview_browse_exit_left);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == RESULT_OK) {
      if (requestCode == NAVIGATE_PORTAL_REQUEST) {
        // The child's reload request applies to this page in onResume and is passed further up the
        // stack, beside this page's own mark.
        reloadNeeded = data.getBooleanExtra(RELOAD_NEEDED_EXTRA, false);
        // Example: if a child reports reload, this page reloads in onResume, and its own parent is
        // also told to reload when this page finishes.
        reloadNeededForParents |= reloadNeeded;
        if (!home) {
          // With three levels, tapping up in the third sets the flag and the second finishes on
          // receiving it. The root ignores the flag, so up always ends at the root.
          backNeededForParents = data.getBooleanExtra(BACK_NEEDED_EXTRA, false);

          if (backNeededForParents) {
            // Navigate further back to the parent activity.
            finish();
          }
        }
      }
    }
  }

  /**
   * Defaults to false, so a plain back press tells the parent not to finish.
   */
  private boolean backNeededForParents = false;

  @OptionsItem
  public void homeSelected() {
    // Handler for the action bar up arrow shown to child instances.
    backNeededForParents = true;

    finish();
  }

  @AfterViews
  public void setupWebView() {
    // If there is no connectivity at startup, this instance closes and the administration screen
    // opens in offline mode instead of loading the page.
    PortalWebViewClient webViewClient = new PortalWebViewClient(this, portalUrl);

    if (webViewClient.isOffline()) {
      finish();
      AdministrationActivity_.intent(this).offline(true).start();
    } else {
      setWebContentsDebuggingEnabled();
      webView.setBackgroundColor(getResources().getColor(R.color.issue_overview_initial_background_color));
      webView.setWebViewClient(webViewClient);

      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setUseWideViewPort(true);

      // This is the portal url for the root instance, or the sub-page from the extra for a child.
      webView.loadUrl(url);
    }
  }

  @OptionsItem
  public void settingsMenuItemSelected() {
    SettingsActivity_.intent(this).start();
  }

  @OptionsItem
  public void aboutMenuItemSelected() {
    TextView aboutMessage = new TextView(this);
    aboutMessage.setText(R.string.about_message);
    aboutMessage.setPadding(10, 10, 10, 10);
    aboutMessage.setGravity(Gravity.CENTER);

    AlertDialog aboutDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.about_title)
        .setView(aboutMessage)
        .setPositiveButton(R.string.about_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
          }
        })
        .create();

    aboutDialog.show();
  }

  @OptionsItem
  void administerMenuItemSelected() {
    AdministrationActivity_.intent(this).offline(false).start();
  }

  /**
   * Initiates the download dialog for an issue.
   *
   * @param url is the internal url of the issue to download.
   */
  public void startDownloadInitialization(String url) {
    // All three dialogs are built up front; the callback decides which to show and dismisses the
    // progress dialog on success or failure.
    ProgressDialog downloadDialog = new ProgressDialog(this);
    downloadDialog.setTitle(R.string.downloading_title);
    downloadDialog.setMessage(getString(R.string.downloading_message));
    downloadDialog.setIndeterminate(true);

    // Not cancelable, so it stays up while showIssue opens the issue.
    final AlertDialog openDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.opening_title)
        .setMessage(R.string.opening_message)
        .setCancelable(false)
        .create();

    final AlertDialog failDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.download_failed_title)
        .setPositiveButton(R.string.download_failed_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
          }
        })
        .create();

    // The url is kept so that showIssue can derive the start page from it.
    DownloadInitializationCallback callback = new DownloadInitializationCallback(this, downloadDialog, openDialog, url, failDialog);

    downloadDialog.show();

    IssueManager.startDownloading(url, callback);
  }

  /**
   * A url that holds a page number opens at that index. Otherwise, if this issue was the last one
   * opened, it opens at its remembered page; if not, it opens at page 0. showIssue calls this
   * before it records the issue as the last opened.
   */
  final int findPageIndex(String url, Issue issue) {
    return InternalURLHandler.containsPageNumber(url) ? InternalURLHandler.pageIndexFromPublicationUrl(url) :
        LastIssuePage.isLastOpenedIssue(issue.getId()) ? LastIssuePage.lastOpenPage() :
            0;
  }

  // Enable inspection of web contents for Android 4.4 (API level 19) and newer.
  private void setWebContentsDebuggingEnabled() {
    // WebView.setWebContentsDebuggingEnabled only exists from API level 19.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Only debuggable builds expose the web contents.
      if (getApplicationInfo() != null && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        WebView.setWebContentsDebuggingEnabled(true);
      }
    }
  }

  public boolean isAuthInProgress() {
    return authInProgress;
  }

  public void setAuthInProgress(boolean authInProgress) {
    this.authInProgress = authInProgress;
  }

  /**
   * Ends any authentication in progress. Parents always reload when this page returns, but this
   * page reloads on resume only when reloadCurrent is true. Issue downloads pass true;
   * authentication callbacks pass false.
   */
  public void makeReloadNeeded(boolean reloadCurrent) {
    setAuthInProgress(false);

    reloadNeededForParents = true;
    if (reloadCurrent) {
      reloadNeeded = true;
    }
  }
}
