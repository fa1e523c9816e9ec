/*
 * Checks and rebuilds OAuth2 redirect URIs against the portal URI given at construction.
 * getOAuth2Callback reads the code and a Base64-encoded JSON state from the incoming URI and takes
 * the callback URL out of the state. It appends state and code to that callback and returns the
 * result only if it points into the portal and ends in an oauth2callback segment; otherwise it
 * returns null. A failed final check also shows an alert dialog on the stored context, so that
 * call has to run where a dialog can be shown.
 */
package com.valtalia.enews.activities.portalview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.valtalia.enews.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UriUtils {
    private static final String TAG = "UriUtils";

    private Context context;
    private Uri portalUri;

    public UriUtils(Context context, Uri portalUri) {
        this.context = context;
        this.portalUri = portalUri;
    }

    /**
     * True when the host matches case-insensitively and the path starts with the portal path. A URI
     * without a host fails; the portal URI needs a host and a path.
     */
    public boolean isPortalNavigation(Uri uri) {
        return portalUri.getHost().equalsIgnoreCase(uri.getHost()) && uri.getPath().startsWith(portalUri.getPath());
    }

    /**
     * Null-safe, and only the last path segment is compared: a path ending in "/oauth2callback"
     * passes, while one ending in "/oauth2callback/x" does not.
     */
    public boolean isOAuth2Callback(Uri uri) {
        return uri != null && "oauth2callback".equals(uri.getLastPathSegment());
    }

    /**
     * Both checks run on the same URI; when either fails, a dialog names the portal host and the
     * rejected host, its OK button only closes it, and false is returned.
     */
    private boolean isValidOAuth2Callback(Uri uri) {
        if (!isPortalNavigation(uri) || !isOAuth2Callback(uri)) {
            new AlertDialog.Builder(context).setTitle(R.string.invalid_oauth_callback_title)
                    .setMessage(context.getString(R.string.invalid_oauth_callback_message, portalUri.getHost(), uri.getHost()))
                    .setPositiveButton(R.string.download_failed_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }).create().show();

            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Returns null when code or state is missing, when the state is not valid Base64 or JSON, when
     * the JSON has no callback key, or when the rebuilt URI fails validation; each of these paths
     * except the last is logged.
     */
    public Uri getOAuth2Callback(Uri uri) {
        String code = uri.getQueryParameter("code");
        if (code == null) {
            Log.e(TAG, "getOAuth2Callback: Failed to get code query param:" + uri);
            return null;
        }

        // The state is kept in its encoded form because it is forwarded unchanged on the rebuilt
        // callback.
        String stateBase64 = uri.getQueryParameter("state");
        if (stateBase64 == null) {
            Log.e(TAG, "getOAuth2Callback: Failed to get state query param:" + uri);
            return null;
        }

        String stateString;
        String callback;
        try {
            // Malformed input throws IllegalArgumentException.
            byte[] stateData = Base64.decode(stateBase64, Base64.DEFAULT);
            stateString = new String(stateData, "UTF-8");
            JSONObject stateJson = new JSONObject(stateString);
            callback = stateJson.getString("callback");
        }
        catch (JSONException | IllegalArgumentException e) {
            Log.e(TAG, "getOAuth2Callback:" + uri, e);
            return null;
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "getOAuth2Callback:" + uri, e);
            return null;
        }

        if (callback == null) {
            Log.e(TAG, "getOAuth2Callback: Failed to get callback:" + uri);
            return null;
        }

        // The parameters are added after any query the decoded callback already carries, state
        // first and then code.
        Uri callbackUri = Uri.parse(callback).buildUpon()
                .appendQueryParameter("state", stateBase64)
                .appendQueryParameter("code", code)
                .build();

        // Validation applies to the rebuilt URI, so host and path come from the callback inside
        // the state, not from the URI that arrived.
        if (!isValidOAuth2Callback(callbackUri)) {
            return null;
        }

        return callbackUri;
    }
}
