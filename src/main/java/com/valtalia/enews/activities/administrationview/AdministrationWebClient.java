/*
 * Intercepts every navigation in the administration WebView. CCI callback URLs are parsed for an
 * action and its parameters, checked, and dispatched to AdministrationActivity or IssueManager.
 * Any other URL is loaded into the same view. A failed check is only logged, and the action is
 * skipped.
 */
package com.valtalia.enews.activities.administrationview;

import android.net.UrlQuerySanitizer;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.internal.InternalURLHandler;
import com.valtalia.enews.protocol.internal.IssueDownloadInitializationCallback;
import com.valtalia.enews.protocol.internal.IssueManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AdministrationWebClient extends WebViewClient
{

	/**
	 * This activity answers getData, setSelected and open.
	 */
	private final AdministrationActivity administrationActivity;
	private static final String TAG = "AdministrationWebClient";

	public AdministrationWebClient(AdministrationActivity administrationActivity)
	{
		this.administrationActivity = administrationActivity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if( InternalURLHandler.isCciCallbackUrl(url) )
		{
			UrlQuerySanitizer urlSanitizer = new UrlQuerySanitizer();
			// Unregistered parameters such as action and id are read with the sanitizer's default.
			// "selected" is registered with a sanitizer that keeps every character except NUL, so
			// its JSON text keeps brackets and quotes.
			urlSanitizer.setAllowUnregisteredParamaters(true);
			urlSanitizer.registerParameter("selected", UrlQuerySanitizer.getAllButNulLegal());
			urlSanitizer.parseUrl(url);

			String action = urlSanitizer.getValue("action");

			if( action == null )
			{
				Log.e(TAG, "Parameter 'action' is missing");
			}
			else
			{
				// Any missing or invalid parameter clears this flag, and then no action runs.
				boolean actionsHasNecessaryParameters = true;

				String issueId = null;
				if( action.equals("open") || action.equals("delete") || action.equals("suspend")
						|| action.equals("resume") )
				{
					issueId = urlSanitizer.getValue("id");
					if( issueId == null )
					{
						Log.e(TAG, "action=" + action + " need parameter id");
						actionsHasNecessaryParameters = false;
					}
					else
					{
						// An id with no issue known to IssueManager is rejected, so the branches
						// below can use IssueManager.get(issueId) without a null result.
						if( IssueManager.get(issueId) == null )
						{
							Log.e(TAG, "action=" + action + " need parameter id with an existing issue directory");
							actionsHasNecessaryParameters = false;
						}
					}
				}

				List<String> selectedIssues = null;
				// For example, selected=["a","b"] yields the list [a, b]. An empty array yields an
				// empty list, which the activity treats as nothing selected.
				if( action.equals("setSelected") )
				{
					selectedIssues = new ArrayList<String>();

					String selectedJson = urlSanitizer.getValue("selected");

					if( selectedJson == null )
					{
						Log.e(TAG, "action=" + action + " need parameter selected");
						actionsHasNecessaryParameters = false;
					}
					else
					{
						JSONArray selectedJsonArray;
						try
						{
							selectedJsonArray = new JSONArray(selectedJson);
							for( int i = 0; i < selectedJsonArray.length(); i++ )
							{
								selectedIssues.add(selectedJsonArray.getString(i));
							}
						}
						catch( JSONException e )
						{
							Log.e(TAG,
									"For parameter 'selected' the value, which is supposed to be a JSON array, cannot be parsed: "
											+ e.getMessage());
							actionsHasNecessaryParameters = false;
						}
					}

				}

				if( actionsHasNecessaryParameters )
				{
					// An action name that matches none of these branches passes the checks and
					// does nothing.
					if( action.equals("getData") )
					{
						String issuesBundledJson = administrationActivity.createIssuesJson();
						// getData is answered by calling back into the page, with the same
						// escaping the activity uses.
						view.loadUrl("javascript:CCI.setData('"
								+ AdministrationActivity.escapeForJavaScriptString(issuesBundledJson) + "')");
						Log.i(TAG, issuesBundledJson);
					}
					else if( action.equals("setSelected") )
					{
						administrationActivity.setSelectedIssues(selectedIssues);
					}
					else if( action.equals("open") )
					{
						administrationActivity.openIssue(issueId);
					}
					else if( action.equals("delete") )
					{
						// Unlike the activity's confirm dialog, this path sends no refreshed data
						// to the page.
						IssueManager.delete(issueId);
					}
					else if( action.equals("suspend") )
					{
						IssueManager.suspendDownloading(issueId);
					}
					else if( action.equals("resume") )
					{
						startDownloading(issueId);
					}
				}
			}

		}
		else
		{
			Log.i(TAG, "Loading '" + url + "'");
			// Ordinary URLs stay inside this WebView instead of going to another app.
			view.loadUrl(url);
		}
		// Returning true in every case tells the WebView that this client handled the URL itself.
		return true;
	}

	private void startDownloading(String issueId)
	{
		// Neither the success nor the failure of download initialization is reported back to the
		// page.
		// The issue's URL is rebuilt from the download root its state stored.
		IssueManager.startDownloading(IssueManager.get(issueId).getDataState().getPortalUrl() + "content.epub", new IssueDownloadInitializationCallback()
		{

			@Override
			public void downloadInitialized(Issue issue)
			{
				// Nothing to do
			}

			@Override
			public void downloadInitializationFailed(String errorReason)
			{
			}
		});
	}

}
