/*
 * Decides which issue file to fetch next, using only whether each file already exists on disk. It
 * keeps three stacks: fixed files needed first, page indices and article indices.
 * nextFileToDownload drains the first stack, then walks pages before articles or the reverse,
 * depending on the last prioritize call. A page or article index is popped, and Notifier told,
 * only once all its files exist. Prioritizing reorders a stack so indices nearest the requested
 * one come out first.
 */
package com.valtalia.enews.protocol.http;

import com.valtalia.enews.model.Article;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.Page;
import com.valtalia.enews.protocol.notification.Notifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DownloadQueue {

	private final static String TAG = "DownloadQueue";
	
	private final Stack<String> filesToDownloadFirst = new Stack<String>();
	private final Stack<Integer> indicesOfPagesToDownload = new Stack<Integer>();
	private final Stack<Integer> indicesOfArticlesToDownload = new Stack<Integer>();
	private final Issue issue;

	/**
	 * Starts true, so pages come before articles until an article is prioritized.
	 */
	private volatile boolean prioritizePages = true;

	public DownloadQueue(Issue issue) {
		this.issue = issue;

		// A stack pops the last added name first, so resource or template files come out before
		// thumbnails.
		filesToDownloadFirst.addAll(issue.getThumbnailFiles());

		if(issue.getPageType().equalsIgnoreCase("html")) {
			for(String filename : issue.getResourceFiles()) {
				filesToDownloadFirst.add(filename);
			}
		} else {
			filesToDownloadFirst.add("template.css");
			filesToDownloadFirst.add("cciobjects.js");
			filesToDownloadFirst.add("template.js");
			filesToDownloadFirst.add("script.js");
			filesToDownloadFirst.add("articleview.css");
			filesToDownloadFirst.add("articleheader.html");
			filesToDownloadFirst.add("Article.SmalFont.png");
			filesToDownloadFirst.add("Article.LargeFont.png");
		}

		addIndicesToStack(indicesOfPagesToDownload, issue.getPages().size());
		addIndicesToStack(indicesOfArticlesToDownload, issue.getArticles().size());
	}

    public void prioritizePage(int pageIndex) {
		prioritizeIndexForStack(pageIndex, indicesOfPagesToDownload);
        prioritizePages = true;
	}
	
	public void prioritizeArticle(int articleIndex) {
		prioritizeIndexForStack(articleIndex, indicesOfArticlesToDownload);
		
		prioritizePages = false;
	}
	
	public String nextFileToDownload() {
		String nextFile;

		while (!filesToDownloadFirst.isEmpty()) {
			// Popping means each first-needed name is handed out once, even if its download later
			// fails.
			String fileName = filesToDownloadFirst.pop();
			if (!fileExists(fileName)) {
				return fileName;
			}
		}

		if (prioritizePages) {
			nextFile = nextPageFileName();
			if (nextFile != null) {
				return nextFile;
			}
			nextFile = nextArticleFileName();
			if (nextFile != null) {
				return nextFile;
			}
		} else {
			nextFile = nextArticleFileName();
			if (nextFile != null) {
				return nextFile;
			}
			nextFile = nextPageFileName();
			if (nextFile != null) {
				return nextFile;
			}
		}

		return null;
	}
	
	private String nextPageFileName() {
		// Locks the same stack object as prioritizeIndexForStack, so reordering from another
		// thread cannot interleave with this walk.
		synchronized (indicesOfPagesToDownload) {
			while (!indicesOfPagesToDownload.isEmpty()) {
				// Peek rather than pop keeps the index on top until every file exists. A page with
				// three missing files is returned over three calls, each time for a file still
				// absent.
				Integer pageIndex = indicesOfPagesToDownload.peek();
				Page page = issue.getPages().get(pageIndex);
				for (String fileName : page.getFiles()) {
					if (!fileExists(fileName)) {
						return fileName;
					}
				}
				Notifier.pageDownloaded(issue.getId(), pageIndex);
				indicesOfPagesToDownload.pop();
			}
		}
		return null;
	}

	private String nextArticleFileName() {
		synchronized (indicesOfArticlesToDownload) {
			while (!indicesOfArticlesToDownload.isEmpty()) {
				Integer articleIndex = indicesOfArticlesToDownload.peek();
				Article article = issue.getArticles().get(articleIndex);
				for (String fileName : article.getFiles()) {
					if (!fileExists(fileName)) {
						return fileName;
					}
				}
				Notifier.articleDownloaded(issue.getId(), articleIndex);
				indicesOfArticlesToDownload.pop();
			}
		}
		return null;
	}

	private void addIndicesToStack(Stack<Integer> stack, int size) {
		// Pushing from size-1 down leaves 0 on top: for size 3, pushes 2,1,0 and pops 0,1,2.
		for (int i = size - 1; i >= 0; i--) {
			stack.push(i);
		}
	}

	/**
	 * Example: index 5 over 0..9 collects 5,6,4,7,3,8,2,9,1,0, since absent values such as 10 are
	 * skipped. Pushing that list in reverse leaves 5 on top. Indices already popped are not
	 * re-added.
	 */
	private void prioritizeIndexForStack(int index, Stack<Integer> stack) {
		synchronized (stack) {
			List<Integer> indicesPrioritized = new ArrayList<Integer>();
			int leftAndRightOffsetToIndex = 0;
			while(!stack.isEmpty()) {
				moveValueToList(index + leftAndRightOffsetToIndex, stack, indicesPrioritized);
				moveValueToList(index - leftAndRightOffsetToIndex, stack, indicesPrioritized);
				leftAndRightOffsetToIndex++;
			}
			// We need to reverse the list since we want indices close to [index] to end up on top of the stack
			for (int i = indicesPrioritized.size() - 1; i >= 0; i--) {
				stack.push(indicesPrioritized.get(i));
			}
		}
	}

	/**
	 * Integer matters: List.remove(Object) removes by value, whereas an int argument would remove
	 * by position.
	 */
	private void moveValueToList(Integer value, List<Integer> from, List<Integer> to) {
		if (from.contains(value)) {
			from.remove(value);
			to.add(value);
		}
	}

	/**
	 * A file counts as done once it exists at its issue path. The resuming download moves it there
	 * only after the transfer completes.
	 */
	private boolean fileExists(String fileName) {
		return issue.getFile(fileName).exists();
	}
	
}
