/*
 * Hosts a WebView that shows a local administration page, or an inline notice when that page file
 * is absent, and drives it through javascript: URLs. CCI.setData receives the on-device issues as
 * JSON from createIssuesJson, and CCI.setMode receives the current selection mode. The page calls
 * back through AdministrationWebClient, which invokes setSelectedIssues, openIssue and
 * createIssuesJson. Deleting follows a fixed order: the delete menu item starts selection mode,
 * the page reports the chosen ids, the confirm item becomes enabled, and the dialog deletes those
 * ids and pushes fresh data.
 */
package com.valtalia.enews.activities.administrationview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.valtalia.enews.R;
import com.valtalia.enews.Util.Analytics;
import com.valtalia.enews.activities.LastIssuePage;
import com.valtalia.enews.activities.portalview.PortalActivity_;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.IssueDownloadState;
import com.valtalia.enews.protocol.files.FileManager;
import com.valtalia.enews.protocol.internal.IssueManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.administration)
@OptionsMenu(R.menu.administration)
public class AdministrationActivity extends Activity
{

	private static final String TAG = "AdministrationActivity";

	@ViewById
	protected WebView webView;

	@ViewById
	protected RelativeLayout webViewContainer;

	/**
	 * Stays null until the page first reports a selection; the confirm item is enabled only after
	 * that happens with at least one id.
	 */
	private List<String> selectedIssues;

	/**
	 * When true, the Up button to the portal is not shown.
	 */
	@Extra
	protected boolean offline;

	/** The 'mode' the activity is currently in: Either 'OFF' (normal mode) or selection for some action. */
	Selection selection = Selection.OFF;

	/**
	 * The number is sent to the page as a quoted string, so OFF becomes '0' and DELETE becomes
	 * '1'.
	 */
	private enum Selection
	{
		OFF(0), DELETE(1);

		public final int number;

		private Selection(int number)
		{
			this.number = number;
		}
	}

	/**
	 * These are captured in onCreateOptionsMenu, and the selection methods dereference them, so
	 * those methods need the menu to exist first.
	 */
	MenuItem deleteMenuItem;
	MenuItem confirmDeleteMenuItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		deleteMenuItem = menu.findItem(R.id.deleteMenuItem);
		confirmDeleteMenuItem = menu.findItem(R.id.confirmDeleteMenuItem);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The WebView is detached from its container before destroy(), because destroy expects a
		// view that is no longer attached.
		webViewContainer.removeView(webView);
		webView.destroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The WebView's processing follows the activity's visibility, resuming in onStart and
		// pausing in onStop.
		webView.onResume();

		Analytics.getInstance().activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		webView.onPause();

		Analytics.getInstance().activityStop(this);
	}

	@AfterViews
	protected void setupWebView()
	{
		webView.setBackgroundColor(getResources().getInteger(
				R.color.administration_initial_background_color));

		WebSettings webSettings = webView.getSettings();
		// JavaScript must be on, because the page's scripts and the javascript: URLs used for CCI
		// calls depend on it.
		webSettings.setJavaScriptEnabled(true);

		// The client intercepts the page's callback URLs and turns them into actions.
		webView.setWebViewClient(new AdministrationWebClient(this));

		File administrationFile = FileManager.getFile("offline/index.html");
		if( administrationFile.exists() )
		{
			webView.loadUrl("file://" + administrationFile);
		}
		else
		{
			// Without the page file, an inline HTML notice built from a string resource is shown
			// instead.
			webView.loadData(getNotInitializedHTML(), "text/html", "UTF-8");
		}
	}

	@AfterViews
	protected void enableHomeButton()
	{
		// home-button to redirect to portal
		if( !offline ) getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@OptionsItem
	protected void homeSelected()
	{
		// trying to return to the main portal view, but only if back isn't already there
		PortalActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
	}

	@OptionsItem
	void deleteMenuItemSelected()
	{
		beginDeleteSelection();
	}

	@OptionsItem
	void confirmDeleteMenuItemSelected()
	{
		String deleteMessage;
		// One issue uses the singular message; for example, 3 issues give "3 " followed by the
		// plural string.
		if( selectedIssues.size() == 1 )
		{
			deleteMessage = getString(R.string.confirm_delete_message_one_issue);
		}
		else
		{
			deleteMessage = selectedIssues.size() + " " + getString(R.string.confirm_delete_message_issues);
		}

		new AlertDialog.Builder(this).setTitle(R.string.confirm_delete_title)
				.setMessage(deleteMessage)
				.setPositiveButton(R.string.confirm_delete_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// The mode is reset before deleting, but selectedIssues is not cleared, so
						// the loop still sees the confirmed ids.
						endDeleteSelection();
						for( String issueId : selectedIssues )
						{
							IssueManager.delete(issueId);
						}
						// The full issue list is rebuilt after deleting, so the page drops the
						// removed issues; escaping is needed because the JSON sits inside single
						// quotes.
						webView.loadUrl("javascript:CCI.setData('"
								+ escapeForJavaScriptString(createIssuesJson()) + "')");
					}
				}).setNegativeButton(R.string.confirm_delete_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Do nothing
					}
				}).create().show();
	}

	@Override
	public void onBackPressed()
	{
		// In selection mode, Back leaves the mode instead of closing the activity.
		if( selection == Selection.OFF )
		{
			super.onBackPressed();
		}
		else
		{
			endDeleteSelection();
		}
	}

	private void beginDeleteSelection()
	{
		deleteMenuItem.setVisible(false);
		confirmDeleteMenuItem.setVisible(true);
		// Confirm stays disabled until setSelectedIssues reports at least one id.
		confirmDeleteMenuItem.setEnabled(false);

		setTitle(R.string.select_issues_title);

		selection = Selection.DELETE;
		webView.loadUrl("javascript:CCI.setMode('" + selection.number + "')");
	}

	private void endDeleteSelection()
	{
		deleteMenuItem.setVisible(true);
		confirmDeleteMenuItem.setVisible(false);

		setTitle(R.string.administration_title);

		selection = Selection.OFF;
		webView.loadUrl("javascript:CCI.setMode('" + selection.number + "')");
	}

	protected void openIssue(String issueId)
	{
		Issue issue = IssueManager.get(issueId);
		// The remembered page is used only when this is the same issue that was opened last; any
		// other issue starts at page 0.
		issue.setCurrentPage(LastIssuePage.isLastOpenedIssue(issueId) ? LastIssuePage.lastOpenPage() : 0);
		LastIssuePage.rememberIssue(issueId);
		// The fully qualified name avoids a clash with the imported model class Issue.
		com.valtalia.enews.activities.util.Issue.open(issue, this);
	}

	public void setSelectedIssues(List<String> selectedIssues)
	{
		this.selectedIssues = selectedIssues;
		// For example, 0 ids give the plain title and a disabled confirm, 1 gives the singular
		// title, and 4 give "4 " followed by the plural title.
		switch( selectedIssues.size() )
		{
		case 0:
			setTitle(R.string.select_issues_title);
			confirmDeleteMenuItem.setEnabled(false);
			break;
		case 1:
			setTitle(R.string.select_issues_title_one_selected);
			confirmDeleteMenuItem.setEnabled(true);
			break;
		default:
			setTitle(selectedIssues.size() + " " + getString(R.string.select_issues_title_selected));
			confirmDeleteMenuItem.setEnabled(true);
			break;
		}
	}

	/**
	 * Escapes a value so it can be placed between single quotes in a JavaScript string literal.
	 */
	static String escapeForJavaScriptString(String value)
	{
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again; a'b\c becomes a\'b\\c. Only these two characters change.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Creates the JSON info on the issues on-device.
	 */
	public String createIssuesJson()
	{
		// The resulting shape is
		// {"states":{name:number,...},"publications":{publicationName:{"issues":[issue,...]}}}.
		JSONObject issuesBundledJsonObject = new JSONObject();
		try
		{

			// First, start with the download states
			JSONObject statesJsonObject = new JSONObject();
			for( IssueDownloadState downloadState : IssueDownloadState.values() )
			{
				// The name-to-number table lets the page interpret each issue's numeric "state".
				statesJsonObject.put(downloadState.getHumanString(), downloadState.getNumber());
			}
			issuesBundledJsonObject.put("states", statesJsonObject);

			// Group them by publication.
			HashMap<String, JSONArray> issuesMap = new HashMap<String, JSONArray>();

			// Get all issues
			for( Issue issue : IssueManager.getIssues() )
			{

				// Write a JSON object for the issue before grouping it
				JSONObject issueJsonObject = new JSONObject();
				issueJsonObject.put("id", issue.getId());
				issueJsonObject.put("issue", issue.getDate());
				issueJsonObject.put("date", issue.getUniformDate());
				issueJsonObject.put("state", issue.getDataState().getDownloadState().getNumber());
				issueJsonObject.put("thumbnail", issue.getThumbnail());
				issueJsonObject.put("thumbnail-aspect-ratio", issue.getThumbnailAspectRatio());
				issueJsonObject.put("progress", issue.getDataState().getPercentDownloaded());
				issueJsonObject.put("totalbytes", issue.getDataState().getDownloadedBytes());

				// Simply group all issues under their publication name.
				if( !issuesMap.containsKey(issue.getPublicationName()) )
				{
					issuesMap.put(issue.getPublicationName(), new JSONArray());
				}
				issuesMap.get(issue.getPublicationName()).put(issueJsonObject);
			}

			// Now write the issue arrays as a part of the outer 'publications' object
			JSONObject publicationsJsonObject = new JSONObject();
			for( Map.Entry<String, JSONArray> publication : issuesMap.entrySet() )
			{
				JSONObject publicationJsonObject = new JSONObject();
				publicationJsonObject.put("issues", publication.getValue());
				publicationsJsonObject.put(publication.getKey(), publicationJsonObject);
			}

			issuesBundledJsonObject.put("publications", publicationsJsonObject);

		}
		catch( JSONException e )
		{
			// Any JSONException thrown by put, for example a null key or a non-finite number, is
			// logged and rethrown unchecked, so callers never receive partial JSON.
			Log.e(TAG, "Could not create the publications JSON string for administration", e);
			throw new RuntimeException("Could not create the publications JSON string for administration", e);
		}

		return issuesBundledJsonObject.toString();
	}

	private String getNotInitializedHTML()
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
				+ "<!DOCTYPE html>\n"
				+ "\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
				+ "<head>\n"
				+ "    <meta charset=\"utf-8\" />\n"
				+ "    <meta name=\"viewport\" content=\"user-scalable=no\" />\n"
				+ "    <meta name=\"format-detection\" content=\"telephone=no\">\n"
				+ "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\n"
				+ "\n"
				+ "    <title></title>\n"
				+ "\n"
				+ "</head>\n"
				+ "\n"
				+ "<body id=\"body\" onload=\"init()\" style=\"background-color:black; color:white; text-align:center\" >\n"
				+ "    <div >\n" + getString(R.string.not_initialized_message) + "\n" + "    </div>\n" + "</body>\n" + "</html>\n";
	}

}
