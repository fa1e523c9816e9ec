/*
 * Decides, for each link the portal's WebView is about to follow, whether the WebView loads it or
 * PortalActivity takes over, and reports whether there is no network connection. The checks run in
 * order: being offline wins over everything, issue links start a download, and os-http or os-https
 * links go to an outside viewer. Portal navigation is left to the WebView during login, logout and
 * authentication; otherwise it opens a child PortalActivity. Load and SSL errors are logged after
 * the default handling.
 */
package com.valtalia.enews.activities.portalview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.valtalia.enews.R;
import com.valtalia.enews.cookiemanager.CookieManagerWebViewClient;
import com.valtalia.enews.protocol.internal.InternalURLHandler;

import java.util.Arrays;
import java.util.List;

public class PortalWebViewClient extends CookieManagerWebViewClient {

  private static final String TAG = "PortalWebViewClient";
  private PortalActivity portalActivity;

  private UriUtils uriUtils;

  public PortalWebViewClient(PortalActivity portalActivity, String portalUrl) {
    this.portalActivity = portalActivity;
    this.uriUtils = new UriUtils(this.portalActivity, Uri.parse(portalUrl));
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    Uri uri = Uri.parse(url);

    // Returning true stops the WebView from loading the url; each branch that lets the WebView
    // load it sets this to false.
    boolean handledOutsideWebView = true;
    if (isOffline()) {
      // While offline, no link is followed at all; only a dialog is shown.
      showDownloadDialog();
    } else if (InternalURLHandler.isCciIssueUrl(url)) {
      portalActivity.makeReloadNeeded(true);
      portalActivity.startDownloadInitialization(url);
    } else if(uri.getScheme() != null && uri.getScheme().matches("(?i)^os-https?")) {
      portalActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("(?i)^os-http", "http"))));
    } else if(uriUtils.isPortalNavigation(uri)) {
      String lastPart = uri.getLastPathSegment();

      // These pages take part in the login flow and stay in the current WebView.
      List<String> ignoredParts = Arrays.asList("oauth2callback", "login");
      if (ignoredParts.contains(lastPart)) {
        // Handled by webview client
        handledOutsideWebView = false;
      } else if ("logout".equals(lastPart)) {
        // Callback will return here
        portalActivity.setAuthInProgress(true);
        handledOutsideWebView = false;
      } else if (portalActivity.isAuthInProgress()) {
        // Callback here
        handledOutsideWebView = false;

        // Make sure the webview reloads when user goes back
        portalActivity.makeReloadNeeded(false);
      } else {
        // Any other portal page opens as a child activity, so the WebView does not load it.
        portalActivity.navigatePortal(url);
      }
    } else {
      // Links outside the portal load in place.
      handledOutsideWebView = false;
    }

    return handledOutsideWebView;
  }

  private void showDownloadDialog() {
    AlertDialog downloadDialog = new AlertDialog.Builder(portalActivity)
        .setTitle(R.string.no_internet_title)
        .setPositiveButton(R.string.no_internet_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
          }
        })
        .create();

    downloadDialog.show();
  }

  /**
   * Used by PortalActivity.setupWebView at startup and before each link; it is true when there is
   * no active network or that network is not connected.
   */
  public boolean isOffline() {
    ConnectivityManager connectivityManager = (ConnectivityManager) portalActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

    return activeNetwork == null || !activeNetwork.isConnected();
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    super.onReceivedError(view, errorCode, description, failingUrl);
    Log.e(TAG, String.format("onReceivedError %d %s %s", errorCode, description, failingUrl));
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    // The default handling cancels the load; this override only adds a log line.
    super.onReceivedSslError(view, handler, error);
    Log.e(TAG, String.format("onReceivedSslError %s %s", handler.toString(), error.toString()));
  }

}
