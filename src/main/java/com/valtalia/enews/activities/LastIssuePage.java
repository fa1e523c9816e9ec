/*
 * Keeps, in static fields for the life of the process, the id of the issue opened last and a page
 * number, so that reopening the same issue can resume at that page.
 */
package com.valtalia.enews.activities;

public class LastIssuePage {
	private static String issueId;
	/**
	 * Defaults to 0 until rememberPage is called.
	 */
	private static int page;

	public static void rememberIssue(String _issueId) {
		issueId = _issueId;
	}

	public static void rememberPage(int _page) {
		page = _page;
	}

	public static boolean isLastOpenedIssue(String _issueId) {
		// Before any issue is remembered, the stored id is null, so this returns false.
		return _issueId.equals(issueId);
	}

	public static int lastOpenPage() {
		return page;
	}
}
