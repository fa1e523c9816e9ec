/*
 * Robolectric tests for the download layer: the order in which DownloadQueue hands out files and
 * how page and article priorities change it, a real BackgroundDownloader run against the test
 * site, HttpFileDownloader's resume, conditional and failure results, persistence of
 * IssueDataState, how Issue parses desks, spans and sizes, and InternalURLHandler's parsing of
 * issue URLs. The queue tests pair nextFileToDownload with creating each named file, and map files
 * to pages through pageOf.
 */
package com.valtalia.enews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valtalia.enews.model.Article;
import com.valtalia.enews.model.ArticleGroup;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.IssueDataState;
import com.valtalia.enews.model.IssueDownloadState;
import com.valtalia.enews.model.Page;
import com.valtalia.enews.protocol.files.FileManager;
import com.valtalia.enews.protocol.http.BackgroundDownloader;
import com.valtalia.enews.protocol.http.DownloadQueue;
import com.valtalia.enews.protocol.http.HttpFileDownloader;
import com.valtalia.enews.protocol.internal.InternalURLHandler;
import com.valtalia.enews.protocol.notification.Notifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules that downloading an issue rests on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * Unpacked copies of the two test issues on the local test site; each model is built from its
     * cciobjects.json.
     */
    static final File REPLICA_OPS = new File(Portal.SITE, "issues/replica/OPS");
    static final File DIGITAL_OPS = new File(Portal.SITE, "issues/digital/OPS");

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileManager.initialize(RuntimeEnvironment.getApplication());
    }

    /** The next file the queue asks for, created as if it had been downloaded. */
    static String next(Issue issue, DownloadQueue queue) throws IOException {
        // The file is created empty at once, so it exists on disk before the next call; a null
        // name means the queue has nothing left and nothing is created.
        String name = queue.nextFileToDownload();
        if (name != null) {
            issue.getFile(name).getParentFile().mkdirs();
            issue.getFile(name).createNewFile();
        }
        return name;
    }

    static int pageOf(Issue issue, String file) {
        // First page whose file list holds the name; -1 when none does, and also for null since no
        // list contains it, which ends the priority loop below.
        for (Page page : issue.getPages()) if (page.getFiles().contains(file)) return page.getIndex();
        return -1;
    }

    @Test
    public void queueTakesSharedFilesFirstThenThePrioritizedPageAndItsNeighbours() throws Exception {
        Issue issue = new Issue("replica", new File(REPLICA_OPS, "cciobjects.json"));
        DownloadQueue queue = new DownloadQueue(issue);
        List<String> first = new ArrayList<String>();
        // The first 13 files are the shared assets, then the thumbnails from the last page down to
        // the first.
        for (int i = 0; i < 13; i++) first.add(next(issue, queue));
        assertEquals(Arrays.asList("Article.LargeFont.png", "Article.SmalFont.png", "articleheader.html",
                "articleview.css", "script.js", "template.js", "cciobjects.js", "template.css",
                "thumbs/p5.png", "thumbs/p4.png", "thumbs/p3.png", "thumbs/p2.png", "thumbs/p1.png"), first);

        // After prioritizePage(3) page files come as page 3, then the next page 4, then the
        // earlier ones going back: 2, 1, 0. Only portrait page files are recorded; other page
        // files keep the loop going, and the first file of no page stops it.
        queue.prioritizePage(3);
        List<Integer> pages = new ArrayList<Integer>();
        for (String file = next(issue, queue); pageOf(issue, file) != -1; file = next(issue, queue)) {
            if (issue.getPortraitPageFiles().contains(file)) pages.add(issue.getPortraitPageFiles().indexOf(file));
        }
        assertEquals(Arrays.asList(3, 4, 2, 1, 0), pages);
    }

    @Test
    public void prioritizingAnArticlePutsArticlesBeforePages() throws Exception {
        Issue issue = new Issue("replica", new File(REPLICA_OPS, "cciobjects.json"));
        DownloadQueue queue = new DownloadQueue(issue);
        // Drains the 13 shared files so the next answers come from the priorities.
        for (int i = 0; i < 13; i++) next(issue, queue);

        // An article priority yields one of that article's files next; a page priority set
        // afterwards then yields a file of page 0.
        queue.prioritizeArticle(2);
        assertTrue(issue.getArticles().get(2).getFiles().contains(next(issue, queue)));
        queue.prioritizePage(0);
        assertEquals(0, pageOf(issue, next(issue, queue)));
    }

    @Test
    public void choosingAPageOrAnArticleWhileDownloadingPrioritizesTheOneChosen() throws Exception {
        Portal.reset();
        Issue issue = new Issue("replica", new File(REPLICA_OPS, "cciobjects.json"));
        FileManager.getFile("replica").mkdirs();
        // A real downloader fetches from the local test site and is registered under the issue id
        // in Portal's downloader map.
        BackgroundDownloader downloader = new BackgroundDownloader(issue, Portal.url() + "issues/replica/");
        Portal.downloaders().put("replica", downloader);

        // State, current page and current article are set before start, so the first notifications
        // must be for article 1 and page 3.
        issue.getDataState().setDownloadState(IssueDownloadState.DOWNLOADING);
        issue.setCurrentPage(3);
        issue.setCurrentArticle(1);
        // Copy-on-write lists, because the listeners fill them while the test thread waits and
        // then reads them.
        List<Integer> pages = new CopyOnWriteArrayList<Integer>();
        List<Integer> articles = new CopyOnWriteArrayList<Integer>();
        Notifier.addPageDownloadedListener((id, index) -> pages.add(index));
        Notifier.addArticleDownloadedListener((id, index) -> articles.add(index));
        downloader.start();
        Portal.waitFor(() -> issue.getDataState().getDownloadState() == IssueDownloadState.DOWNLOADED);
        assertEquals(1, (int) articles.get(0));
        assertEquals(3, (int) pages.get(0));
    }

    @Test
    public void downloaderResumesAPartialFileAndReportsFailures() throws Exception {
        HttpFileDownloader downloader = new HttpFileDownloader();
        byte[] whole = Files.readAllBytes(new File(REPLICA_OPS, "script.js").toPath());
        File target = FileManager.getFile("replica/OPS/script.js");
        File partial = FileManager.getTempFile(target);
        partial.getParentFile().mkdirs();
        // A temp file with the first 100 bytes gives an interrupted download; the get completes
        // the target from it, matches the original byte for byte and removes the temp file.
        Files.write(partial.toPath(), Arrays.copyOf(whole, 100));

        String url = Portal.url() + "issues/replica/OPS/script.js";
        HttpFileDownloader.Result result = downloader.get(url, target);
        assertTrue(result instanceof HttpFileDownloader.SuccesResult);
        assertArrayEquals(whole, Files.readAllBytes(target.toPath()));
        assertTrue(!partial.exists());

        // Sending the eTag of the first answer yields NotModifiedResult; a 404 and a URL that
        // cannot be parsed both come back as FailedResult rather than an exception.
        String eTag = ((HttpFileDownloader.SuccesResult) result).eTag;
        assertTrue(downloader.get(url, eTag, FileManager.getFile("copy")) instanceof HttpFileDownloader.NotModifiedResult);
        HttpFileDownloader.Result missing = downloader.get(Portal.url() + "nothing-here", null, FileManager.getFile("x"));
        assertTrue(((HttpFileDownloader.FailedResult) missing).message.contains("404"));
        assertTrue(downloader.get("no url", null, FileManager.getFile("y")) instanceof HttpFileDownloader.FailedResult);
    }

    @Test
    public void dataStateIsPersistedAndSuspendsOnlyADownload() throws Exception {
        Issue issue = new Issue("replica", new File(REPLICA_OPS, "cciobjects.json"));
        FileManager.getFile("replica").mkdirs();
        issue.getDataState().set(IssueDownloadState.DOWNLOADING, "http://portal/issues/replica/", 0);
        issue.getDataState().addToDownloadedBytes(issue.getSize() / 2);

        // A fresh Issue with the same id reads the state back from storage: state, portal URL,
        // byte count, and 50 percent for half the size.
        IssueDataState reloaded = new Issue("replica", new File(REPLICA_OPS, "cciobjects.json")).getDataState();
        assertEquals(IssueDownloadState.DOWNLOADING, reloaded.getDownloadState());
        assertEquals("http://portal/issues/replica/", reloaded.getPortalUrl());
        assertEquals(issue.getSize() / 2, reloaded.getDownloadedBytes());
        assertEquals(50, reloaded.getPercentDownloaded());

        // SUSPENDED replaces DOWNLOADING, but once the state is FAILED a request to suspend is
        // ignored and FAILED stays.
        reloaded.setDownloadState(IssueDownloadState.SUSPENDED);
        assertEquals(IssueDownloadState.SUSPENDED, reloaded.getDownloadState());
        reloaded.setDownloadState(IssueDownloadState.FAILED);
        reloaded.setDownloadState(IssueDownloadState.SUSPENDED);
        assertEquals(IssueDownloadState.FAILED, reloaded.getDownloadState());
    }

    @Test
    public void issueGroupsDesksSpansPagesAndCountsEachFileOnce() throws Exception {
        Issue replica = new Issue("replica", new File(REPLICA_OPS, "cciobjects.json"));
        List<String> desks = new ArrayList<String>();
        // Names with counts come out as News2, Sport2, News1: a desk that returns after another
        // desk forms a new group.
        for (ArticleGroup group : replica.getArticleGroups()) desks.add(group.getName() + group.getArticles().size());
        assertEquals(Arrays.asList("News2", "Sport2", "News1"), desks);
        Article dummy = replica.getPages().get(2).getArticles().get(0);
        assertTrue(dummy.isDummy());
        assertEquals(4, replica.getLandscapePageFiles().size());
        long sum = 0;
        // The expected size sums every file under OPS except cciobjects.json; equality shows that
        // a file shared by several pages or articles is counted once.
        for (File file : Files.walk(REPLICA_OPS.toPath()).map(p -> p.toFile()).toArray(File[]::new)) {
            if (file.isFile() && !file.getName().equals("cciobjects.json")) sum += file.length();
        }
        assertEquals(sum, replica.getSize());

        // The digital issue has three spans, the second with two pages; page 3 is an interstitial,
        // the interstitial frequency is 2 and the one named Front has id ad1.
        Issue digital = new Issue("digital", new File(DIGITAL_OPS, "cciobjects.json"));
        assertEquals(3, digital.getSpans().size());
        assertEquals(2, digital.getSpan(1).size());
        assertTrue(digital.hasSpans());
        assertTrue(digital.isInterstitialPage(3));
        assertEquals(2, digital.getInterstitialsFrequency());
        assertEquals("ad1", digital.getInterstitial("Front").getId());
    }

    @Test
    public void issueUrlsGiveTheDownloadRootIdAndPage() {
        // The scheme becomes http and the directory is the download root; the id is the directory
        // name for content.epub and the file name without .epub otherwise, and the scheme match
        // ignores case.
        assertEquals("http://host/issues/a/", InternalURLHandler.issueDownloadRootFromIssueUrl("cci-epub://host/issues/a/content.epub"));
        assertEquals("a", InternalURLHandler.issueIdFromIssueUrl("cci-epub://host/issues/a/content.epub"));
        assertEquals("http://host/issues/b/", InternalURLHandler.issueDownloadRootFromIssueUrl("CCI-EPUB://host/issues/b.epub?page=3"));
        assertEquals("b", InternalURLHandler.issueIdFromIssueUrl("cci-epub://host/issues/b.epub?page=3"));
        // The page parameter is one-based: page=3 gives index 2, and page=0 does not count as a
        // page number.
        assertTrue(InternalURLHandler.containsPageNumber("cci-epub://host/b.epub?page=3"));
        assertEquals(2, InternalURLHandler.pageIndexFromPublicationUrl("cci-epub://host/b.epub?page=3"));
        assertTrue(!InternalURLHandler.containsPageNumber("cci-epub://host/b.epub?page=0"));
        // parameterValue decodes percent escapes and returns null when a second question mark
        // follows.
        assertEquals("a b", InternalURLHandler.parameterValue("x?page=3&id=a%20b", "id"));
        assertNull(InternalURLHandler.parameterValue("x?id=1?y=2", "id"));
    }
}
