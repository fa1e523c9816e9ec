/*
 * Fetches an issue's cciobjects.json with a conditional GET and, when a new copy arrives, rebuilds
 * the issue's local directory around it. doInBackground downloads into a per-issue temp file and
 * parses it into an Issue. It then deletes the old issue directory, moves the JSON into
 * <issueId>/OPS/, marks the issue as downloading and stores the new ETag. onPostExecute passes
 * either the issue or an error message to the callback.
 */
package com.valtalia.enews.protocol.http;

import android.os.AsyncTask;
import android.util.Log;

import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.IssueDownloadState;
import com.valtalia.enews.protocol.files.FileBatchIO;
import com.valtalia.enews.protocol.files.FileManager;
import com.valtalia.enews.protocol.internal.IssueDownloadInitializationCallback;
import com.valtalia.enews.protocol.internal.IssueManager;

import java.io.File;

import org.json.JSONException;

/**
 * The following files are downloaded:
 * - OPS/cciobjects.json
 */
public class DownloadInitializer extends AsyncTask<Void, Void, DownloadInitializer.Result> {

	/**
	 * Relative to FileManager's root; each issue id is appended as a file name inside it.
	 */
	public static final String tempCciObjectsDirPath = "temp/cciobjects/";
	
	private HttpFileDownloader httpFileDownloader;
	private final String issueId;
	private final String downloadRoot;
	private final IssueDownloadInitializationCallback callback;

	/**
	 * Makes sure the temporary cciobjects directory exists.
	 */
	public static void cleanup() {
		File tempCciObjectsDir = FileManager.getFile(tempCciObjectsDirPath);
		tempCciObjectsDir.mkdirs();
	}
	
	public DownloadInitializer(String issueId, String downloadRoot, IssueDownloadInitializationCallback callback) {
		this.issueId = issueId;
		this.downloadRoot = downloadRoot;
		this.callback = callback;
		httpFileDownloader = new HttpFileDownloader();
	}

	@Override
	protected Result doInBackground(Void... unused) {
		Result result;
		String cciObjectsUrl = downloadRoot + "OPS/cciobjects.json";
		File tempCciObjects = FileManager.getFile(tempCciObjectsDirPath + issueId);

		// The three-argument get does not resume: it deletes the target first and sends the stored
		// ETag as If-None-Match when there is one.
		HttpFileDownloader.Result httpResult = httpFileDownloader.get(cciObjectsUrl, getETag(), tempCciObjects);
		if (httpResult instanceof HttpFileDownloader.NotModifiedResult) {
			// A 304 means the local copy is current, so the already known Issue is reused and
			// nothing on disk changes.
			result = new Result(IssueManager.get(issueId), null);
		} else if (httpResult instanceof HttpFileDownloader.FailedResult) {
			HttpFileDownloader.FailedResult failedResult = (HttpFileDownloader.FailedResult)httpResult;
			result = new Result(null, failedResult.message);
		} else {
			HttpFileDownloader.SuccesResult succesResult = (HttpFileDownloader.SuccesResult)httpResult;
			try {
				// Parsing happens before the delete, so a malformed file leaves the existing issue
				// directory untouched.
				Issue newIssue = new Issue(issueId, tempCciObjects);

				// This also removes the old <issueId>/eTag file, which is why the new ETag is
				// written only afterwards.
				FileManager.delete(issueId);

				File opsDir = FileManager.getFile(issueId + "/OPS/");
				opsDir.mkdirs();

				File issueCciobjects = FileManager.getFile(issueId + "/OPS/cciobjects.json");

				tempCciObjects.renameTo(issueCciobjects);

				newIssue.getDataState().set(IssueDownloadState.DOWNLOADING, downloadRoot, 0L);

				storeETag(succesResult.eTag);

				result = new Result(newIssue, null);
			} catch (JSONException jsonException) {
				Log.e(getClass().toString(), "Could not parse cciobjects.json", jsonException);
				// No ETag is stored on this path, so the next run downloads the whole file again.
				FileManager.delete(tempCciObjects);
				result = new Result(null, "Could not parse cciobjects.json: " + jsonException.getMessage());
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Result result) {
		// A non-null issue selects the success callback; otherwise the message is passed on.
		if (result.issue != null) {
			callback.downloadInitialized(result.issue);
		} else {
			callback.downloadInitializationFailed(result.message);
		}
	}

	/**
	 * Returns null when no ETag file exists, and then no If-None-Match header is sent.
	 */
	private String getETag() {
		File eTagFile = FileManager.getFile(issueId + "/eTag");
		String eTag = null;
		if (eTagFile.exists()) {
			eTag = FileBatchIO.readText(eTagFile);
		}
		return eTag;
	}

	private void storeETag(String eTag) {
		FileBatchIO.write(eTag, issueId + "/eTag");
	}

	protected class Result {
		public Issue issue;
		public String message;

		public Result(Issue issue, String message) {
			this.issue = issue;
			this.message = message;
		}
	}

}
