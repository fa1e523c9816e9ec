/*
 * Loads one downloaded issue from its cciobjects.json and builds the in-memory model: pages,
 * interstitial pages, articles grouped by desk, page spans, file lists and a download size with
 * duplicate files removed. The constructor reads the issue attributes, then walks pages and their
 * articles in document order. It then merges page and article file sizes into the issue map,
 * groups pages into spans, and creates the IssueDataState last. The current-article and
 * current-page setters ask IssueManager to reprioritize downloads, pass the page to LastIssuePage
 * and report the change through Notifier. getInterstitial sets a cursor that
 * moveBackCurrentInterstitial then uses, so those two are called in that order.
 */
package com.valtalia.enews.model;

import com.valtalia.enews.activities.LastIssuePage;
import com.valtalia.enews.protocol.files.FileManager;
import com.valtalia.enews.protocol.files.JsonFileBatchIO;
import com.valtalia.enews.protocol.internal.IssueManager;
import com.valtalia.enews.protocol.notification.Notifier;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue {
    private String id;
    private String path;
    private String publicationName;
    private String date;
    private String uniformDate;
    private boolean digital;
    /**
     * Kept when the attributes have no "pagetype" entry.
     */
    private String pageType = "NG";
    private IssueOrientation orientation;
    private boolean enabledArticleIndex = false;
    private List<Page> pages = new ArrayList<Page>();
    private List<Page> interstitialPages = new ArrayList<Page>();
    private List<Article> articles = new ArrayList<Article>();
    private List<ArticleGroup> articleGroups = new ArrayList<ArticleGroup>();
    // Page files per orientation (landscape / portrait), without duplicates.
    private List<String> landscapePageFiles = new ArrayList<String>();
    private List<String> portraitPageFiles = new ArrayList<String>();

    /**
     * One entry per article in article order, with duplicates kept; an article without a Text item
     * adds null.
     */
    private List<String> articlePageFiles = new ArrayList<String>();
    /**
     * One entry per page, interstitials included, with whatever each page reports as its
     * thumbnail.
     */
    private List<String> thumbnailFiles = new ArrayList<String>();

    // Collect the files and their sizes, so that the size of an issue can
    // be correctly calculated after sharing files.
    private Map<String, Long> fileSizes = new HashMap<String, Long>();
    /**
     * Starts with the issue's own resources; the constructor later adds page and article sizes,
     * taking off files already counted.
     */
    private long size = 0;
    private long sizeOfGreatestFile = 0;

    /**
     * Interstitial pages are never placed in a span.
     */
    private List<PageSpan> spans = new ArrayList<PageSpan>();

    private int modelPageHeight;
    private int modelPageWidth;
    private int designWidth;
    /**
     * Width divided by height, for example 768 / 1024 = 0.75; it is zero when any of the three
     * model attributes is missing.
     */
    private double modelPageAspectRatio;

    // List used for all resource files
    private List<String> resourceFiles = new ArrayList<String>();

    // Make possible to select an interstitial among 
    // several interstitial pages filtering by their LayoutDeskCont values
    private int interstitialsFrequency = -1;
    /**
     * Index into interstitialPages chosen by getInterstitial and used by
     * moveBackCurrentInterstitial.
     */
    private int currentInterstitial = 0;

    private IssueDataState dataState;

    /**
     * An issue counts as present as soon as its cciobjects.json exists, whatever other files are
     * on disk.
     */
    public static boolean isPresent(String id) {
        return FileManager.getFile(id + "/OPS/cciobjects.json").exists();
    }

    private static File getFile(String id, String subPath) {
        return FileManager.getFile(id + "/OPS/" + subPath);
    }

    public Issue(String id) throws JSONException {
        this(id, getFile(id, "cciobjects.json"));
    }

    /**
     * Missing required keys throw JSONException, and the object is only complete once every step
     * below has run.
     */
    public Issue(String id, File file) throws JSONException {
        this.id = id;
        this.path = FileManager.getPath(id + "/");

        JSONObject cciobjects = JsonFileBatchIO.read(file);

        JSONObject attributes = cciobjects.getJSONObject("attributes");
        publicationName = attributes.getString("ProductNameCont");
        if (attributes.has("pagetype")) {
            pageType = attributes.getString("pagetype");
        }
        uniformDate = attributes.getString("PubDateDate");
        date = attributes.getString("PubDateCont");
        // Only the exact string "1" makes an issue digital; any other value gives false.
        digital = attributes.getString("IsDigital").equals("1");
        orientation = IssueOrientation.fromSerialized(attributes.getString("Orientation"));

        if (attributes.has("EnableArticleIndex")) {
        	enabledArticleIndex = attributes.getString("EnableArticleIndex").equals("1");
        }

        // All three attributes are needed. With ModelPageHeight at 0 the double division yields
        // Infinity or NaN rather than throwing.
        if (attributes.has("ModelPageHeight") && attributes.has("ModelPageWidth") && attributes.has("DesignWidth")) {
            modelPageHeight = attributes.getInt("ModelPageHeight");
            modelPageWidth = attributes.getInt("ModelPageWidth");
            designWidth = attributes.getInt("DesignWidth");
            modelPageAspectRatio = (double) modelPageWidth / modelPageHeight;
        }
        else {
            modelPageWidth = 0;
            modelPageHeight = 0;
            designWidth = 0;
        	modelPageAspectRatio = 0;
        }

        // Build a map of referenced html, javascript and image files and their filesizes.
        JSONObject resources = cciobjects.getJSONObject("resources");

        Iterator<String> keys = resources.keys();
        // Unlike fileSizes, which later also takes page and article files, resourceFiles holds
        // only the issue-level resource names.
        while (keys.hasNext()) {
            String key = keys.next();
            long filesize = Long.parseLong(resources.getString(key));
            if (!fileSizes.containsKey(key)) {
                fileSizes.put(key, filesize);
                size += filesize;
                sizeOfGreatestFile = Math.max(sizeOfGreatestFile, filesize);
            }
            
            // Also build the list of resource files
            resourceFiles.add(key);
        }
        
        // Consecutive articles with the same LayoutDeskCont share one article group.
        ArticleGroup currentGroup = null;

        // Only children of kind "Page" are handled; any other kind is skipped.
        JSONArray children = cciobjects.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            JSONObject page = children.getJSONObject(i);

            if (page.getString("kind").equals("Page")) {
                Page p = new Page(page);
                JSONObject pageAttributes = page.getJSONObject("attributes");

                // The index is the position in pages, interstitials included, so it matches
                // getPages and isInterstitialPage(int).
                p.setIndex(this.pages.size());

                // Page files are kept in two lists, depending on orientation
                // (landscape / portrait), for quick lookup.
                addPage(page.getString("portraitPage"), portraitPageFiles);
                addPage(page.getString("landscapePage"), landscapePageFiles);

                this.pages.add(p);

                // Interstitial pages get no articles and no dummy article from this loop.
                if (pageAttributes.has("IsInterstitial") && pageAttributes.getString("IsInterstitial").equals("1")) {
                    interstitialPages.add(p);
                }
                else {
                    JSONArray articles = page.getJSONArray("children");
                    for (int j = 0; j < articles.length(); j++) {
                        JSONObject article = articles.getJSONObject(j);
                        if (article.getString("kind").equals("Article")) {
                            JSONObject articleAttributes = article.getJSONObject("attributes");

                            // Articles are skipped unless "InArticleIndex" is missing or "1"
                            if (articleAttributes.has("InArticleIndex") && !articleAttributes.getString("InArticleIndex").equals("1")) {
                                continue;
                            }

                            // An article missing either desk attribute is dropped completely and
                            // never joins the article list or a group.
                            if(!articleAttributes.has("LayoutDeskCont") ||
                               !articleAttributes.has("LayoutDeskColor")) {
                               continue;
                            }

                            String name = articleAttributes.getString("LayoutDeskCont");
                            // Groups follow consecutive runs, not names. currentGroup lives
                            // outside the page loop, so a run continues across pages: desks A, A,
                            // B, A make three groups, A, B and A again.
                            if (currentGroup == null || !name.equals(currentGroup.getName())) {
                                currentGroup = new ArticleGroup();
                                currentGroup.setIndex(this.articleGroups.size());
                                currentGroup.setName(name);
                                // The group color comes from the first article of the run.
                                currentGroup.setColor(articleAttributes.getString("LayoutDeskColor"));
                                this.articleGroups.add(currentGroup);
                            }

                            Article a = new Article(article);
                            a.setIndex(this.articles.size());
                            a.setPage(p);
                            a.setGroup(currentGroup);
                            this.articles.add(a);
                            p.addArticle(a);
                            currentGroup.addArticle(a);
                        }
                    }

                    // Pages having no article get a dummy article.
                    if (p.getArticles().isEmpty()) {
                        // The dummy joins only its page, not the issue's articles or any group. It
                        // borrows the last real article's index, or 0 when there is none: after
                        // articles 0 to 4, a page without articles gets a dummy with index 4.
                        Article a = new Article();
                        a.setIndex(Math.max(0, this.articles.size() - 1));
                        a.setPage(p);
                        p.addArticle(a);
                    }
                }
            }
        }

        // The first article becomes current; an issue with no qualifying article throws
        // IndexOutOfBoundsException here.
        currentArticle = this.articles.get(0);

        // The frequency is read only when at least one interstitial exists. An empty value keeps
        // -1, and a non-numeric one throws NumberFormatException.
        if (attributes.has("InterstitialsFrequency") && this.interstitialPages.size() > 0) {
            String frequency = attributes.getString("InterstitialsFrequency");
            if (!frequency.equals("")) interstitialsFrequency = Integer.parseInt(frequency);
        }

        // The issue thumbnail is that of the first page with a non-null thumbnail, interstitials
        // included; with none it stays null.
        for (Page p : pages) {
            if (p.getThumbnail() != null) {
                thumbnail = p.getThumbnail();
                thumbnailAspectRatio = p.getAspectRatio();
                break;
            }
        }

        for (Page p : pages) {
            thumbnailFiles.add(p.getThumbnail());
        }

        // Once again for the JS and images. Just check duplicates, no fancy sorting.
        for (Page p : pages) {
            // A file already counted has its size subtracted before the page's own size is added.
            // For a page reporting 300 bytes from a = 100, already counted, and b = 200, size
            // changes by -100 + 300 = +200.
            for (Map.Entry<String, Long> a : p.getFileSizes().entrySet()) {
                if (!fileSizes.keySet().contains(a.getKey())) {
                    fileSizes.put(a.getKey(), a.getValue());
                }
                else {
                    size -= a.getValue();
                }
            }
            size += p.getSize();
            sizeOfGreatestFile = Math.max(sizeOfGreatestFile, p.getSizeOfGreatestFile());
        }

        for (Article a : articles) {
            articlePageFiles.add(a.getHtmlFile());
        }

        // Once again for the JS and images. Just check duplicates, no fancy sorting.
        for (Article a : articles) {
            // The same rule as for pages applies; dummy articles are not in this list and add
            // nothing.
            for (Map.Entry<String, Long> b : a.getFileSizes().entrySet()) {
                if (!fileSizes.keySet().contains(b.getKey())) {
                    fileSizes.put(b.getKey(), b.getValue());
                }
                else {
                    size -= b.getValue();
                }
            }
            size += a.getSize();
            sizeOfGreatestFile = Math.max(sizeOfGreatestFile, a.getSizeOfGreatestFile());
        }

        // Pages sharing a span id are collected into one span in page order. Each page without a
        // span id gets a span of its own, and the list is ordered by first appearance.
        Map<String, PageSpan> idToSpan = new HashMap<String, PageSpan>();

        for (Page p : pages) {

            if (isInterstitialPage(p)) continue;

            if (p.getSpan() != null) {
                if (!idToSpan.containsKey(p.getSpan())) {
                    PageSpan s = new PageSpan();
                    idToSpan.put(p.getSpan(), s);
                    this.spans.add(s);
                }

                idToSpan.get(p.getSpan()).add(p);
            }
            else {
                PageSpan s = new PageSpan();
                s.add(p);
                this.spans.add(s);
            }
        }

        // Created last, so the state's total is the issue's size counted above.
        dataState = new IssueDataState(this);
    }
  

    /**
     * The linear contains check keeps one entry per file name.
     */
    private void addPage(String pageFile, List<String> pageFileList) {
        if (!pageFileList.contains(pageFile)) {
            pageFileList.add(pageFile);
        }
    }

    public boolean isInterstitialPage(Page page) {
        return interstitialPages.contains(page);
    }

    /**
     * The index counts interstitials, as positions in pages do.
     */
    public boolean isInterstitialPage(int pageIndex) {
        return interstitialPages.contains(pages.get(pageIndex));
    }

    public int getInterstitialsFrequency() {
        return interstitialsFrequency;
    }

    /**
     * Get scrolling interstitial  information for a selected article
     *
     * @param layoutDeskCont Article group information
     */
     public Page getInterstitial(String layoutDeskCont) {
         // An empty desk name selects index 0. Otherwise the first interstitial with that desk
         // wins, then the first with an empty desk, then index 0. For desks Sport, "" and News,
         // asking for Culture picks index 1. At least one interstitial must exist, or get throws.
         currentInterstitial = 0;

        if (!layoutDeskCont.equals("")) {
            // Select current interstitial by desk name
            int i = 0;
            for (i = 0; i < interstitialPages.size(); i++) {
                if (interstitialPages.get(i).getLayoutDesk().equals(layoutDeskCont)) {
                    currentInterstitial = i;
                    break;
                }
            }

            // else select current interstitial without desk name
            if (i == interstitialPages.size()) {
                for (int j = 0; j < interstitialPages.size(); j++) {
                    if (interstitialPages.get(j).getLayoutDesk().equals("")) {
                        currentInterstitial = j;
                        break;
                    }
                }
            }
        }

        return interstitialPages.get(currentInterstitial);
    }

    /**
     * Move the selected interstitial to the end of the list
     */
    public void moveBackCurrentInterstitial() {
        // Moving the shown interstitial to the end rotates among pages with the same desk. With
        // Sport1 before Sport2, after Sport1 is shown and moved back, the next Sport lookup finds
        // Sport2.
        Page interstitial = interstitialPages.remove(currentInterstitial);
        interstitialPages.add(interstitial);
    }

    public IssueDataState getDataState() {
        return dataState;
    }

    public List<PageSpan> getSpans() {
        return this.spans;
    }

    public PageSpan getSpan(int number) {
        return this.spans.get(number);
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    /**
     * Resolves a name relative to this issue's OPS folder.
     */
    public File getFile(String subPath) {
        return getFile(this.id, subPath);
    }

    public String getPublicationName() {
        return publicationName;
    }

    public String getDate() {
        return date;
    }

    public String getUniformDate() {
        return uniformDate;
    }

    public boolean isDigital() {
        return digital;
    }

    public String getPageType() {
        return pageType;
    }

    public IssueOrientation getOrientation() {
        return orientation;
    }

    public boolean enabledArticleIndex() {
        return enabledArticleIndex;
    }

    public List<Page> getPages() {
        return pages;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public List<ArticleGroup> getArticleGroups() {
        return articleGroups;
    }

    public Map<String, Long> getFileSizes() {
        return fileSizes;
    }

    public Set<String> getFiles() {
        return fileSizes.keySet();
    }

    public List<String> getPortraitPageFiles() { return portraitPageFiles; }

    public List<String> getLandscapePageFiles() { return landscapePageFiles; }

    public List<String> getArticlePageFiles() {
        return articlePageFiles;
    }

    public List<String> getThumbnailFiles() {
        return thumbnailFiles;
    }

    public long getSize() {
        return size;
    }

    public long getSizeOfGreatestFile() {
        return sizeOfGreatestFile;
    }

    /**
     * Covers issue, page and article files merged by the constructor, and returns 0 for unknown
     * names.
     */
    public long getSizeOfFile(String filename) {
        return fileSizes.containsKey(filename) ? fileSizes.get(filename) : 0;
    }

    private String thumbnail;
    private double thumbnailAspectRatio;

    /**
     * Turns the stored relative name into a path inside the OPS folder.
     */
    public String getThumbnail() {
        return getFile(thumbnail).getPath();
    }

    public double getThumbnailAspectRatio() {
        return thumbnailAspectRatio;
    }

    public int getModelPageHeight() {
        return modelPageHeight;
    }

    public int getModelPageWidth() {
        return modelPageWidth;
    }

    public int getDesignWidth() {
        return designWidth;
    }

    public double getModelPageAspectRatio() {
        return modelPageAspectRatio;
    }

    public boolean hasModelPageSizes() {
        return designWidth != 0 && modelPageHeight != 0 && modelPageWidth != 0;
    }

    public List<String> getResourceFiles() {
        return resourceFiles;
    }

    /**
     * True only when some span holds more than one page.
     */
    public boolean hasSpans() {
        for (PageSpan span : spans) {
            if (span.size() > 1) return true;
        }

        return false;
    }

    public boolean hasResourcesForPage(int pageIndex) {
        return hasResourcesForPage(pages.get(pageIndex));
    }

    public boolean hasResourcesForPage(Page page) {
        return hasFiles(page.getFiles());
    }

    public boolean hasResourcesForArticle(int articleIndex) {
        return hasResourcesForArticle(articles.get(articleIndex));
    }

    public boolean hasResourcesForArticle(Article article) {
        return hasFiles(article.getFiles());
    }

    /**
     * Every name must exist in the OPS folder; an empty set gives true, so dummy articles always
     * pass.
     */
    private boolean hasFiles(Set<String> fileNames) {
        for (String fileName : fileNames) {
            if (!getFile(fileName).exists()) return false;
        }

        return true;
    }

    private Article currentArticle;

    public Article getCurrentArticle() {
        return currentArticle;
    }
    /**
     * Prioritizes the downloads of the article chosen.
     */
    public void setCurrentArticle(Article article) {
        // Download priority is changed before the current article is updated and listeners are
        // told.
        IssueManager.prioritizeArticle(this, article.getIndex());
        setCurrentArticleSansPrioritizing(article);
    }

    /**
     * Skips reprioritizing but still passes the page index to LastIssuePage and reports the
     * article index, which for a dummy is the borrowed one.
     */
    public void setCurrentArticleSansPrioritizing(Article article) {
        currentArticle = article;
        LastIssuePage.rememberPage(currentArticle.getPage().getIndex());
        Notifier.articleChanged(id, article.getIndex());
    }
    public void setCurrentArticle(int articleIndex) {
        setCurrentArticle(articles.get(articleIndex));
    }
    /**
     * Linear search by id where the first match wins; an unknown id throws instead of returning
     * quietly.
     */
    public void setCurrentArticle(String articleId) {
        for (Article article : articles) {
            if (articleId.equals(article.getId())) {
                setCurrentArticle(article);
                return;
            }
        }

        throw new IllegalArgumentException("No article with ID '" + articleId + "'");
    }

    public Article getArticle(String articleId) {
        for (Article article : articles) {
            if (articleId.equals(article.getId())) {
                return article;
            }
        }

        throw new IllegalArgumentException("No article with ID '" + articleId + "'");
    }

    public Page getCurrentPage() {
        return currentArticle.getPage();
    }

    public void setCurrentPage(int pageIndex) {
        setCurrentPage(pages.get(pageIndex));
    }

    /**
     * Needs at least one article on the page; each non-interstitial page has one here thanks to
     * the dummy, and its first article becomes current.
     */
    public void setCurrentPage(Page page) {
        // As in setCurrentArticle, priority goes to the page chosen.
        IssueManager.prioritizePage(this, page.getIndex());
        setCurrentArticleSansPrioritizing(page.getArticles().get(0));
    }
}
