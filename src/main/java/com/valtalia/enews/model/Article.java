/*
 * Holds one article parsed from an issue's JSON: its id, optional header HTML, text and image
 * references, headline and subhead. It also keeps a map from resource file name to size, plus the
 * total and the largest size. The no-argument constructor makes a dummy placeholder with no files
 * and zero sizes. The owning issue sets index, page and group after construction, and
 * getIndexInGroup depends on the group being set.
 */
package com.valtalia.enews.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article {
    private String id;
    /**
     * True only for objects built by the no-argument constructor; Issue uses these for pages that
     * hold no real article.
     */
    private boolean dummy;
    private String htmlFile;
    private String headerHtmlFile;
    private String imageFile;
    private String header;
    private String description;
    /**
     * Position in the issue's article list. A dummy article gets the index of the last real
     * article before it, so indexes are not unique.
     */
    private int index;
    private Page page;
    private ArticleGroup group;

    // Collect the files and their sizes, so that the size of an issue can
    // be correctly calculated after sharing files.
    private Map<String, Long> fileSizes;
    private long size;
    private long sizeOfGreatestFile;

    public Article() {
        this.fileSizes = new HashMap<String, Long>();
        this.size = 0;
        this.sizeOfGreatestFile = 0;
        this.dummy = true;
    }

    public Article(JSONObject json) throws JSONException {
        this.fileSizes = new HashMap<String, Long>();
        this.size = 0;
        this.sizeOfGreatestFile = 0;
        this.dummy = false;

        id = json.getString("id");
        if (json.has("articleHeader")) {
            headerHtmlFile = json.getString("articleHeader");
        }

        // Build a map of referenced html, javascript and image files and their filesizes.
        JSONObject resources = json.getJSONObject("resources");
        Iterator<String> keys = resources.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // Sizes arrive as strings; a non-numeric value throws NumberFormatException, which is
            // not caught by callers declaring only JSONException.
            long filesize = Long.parseLong(resources.getString(key));
            if (!fileSizes.containsKey(key)) {
                fileSizes.put(key, filesize);
                size += filesize;
                sizeOfGreatestFile = Math.max(sizeOfGreatestFile, filesize);
            }
        }

        JSONArray content = json.getJSONArray("content");
        // Every content item needs both kind and type, or getString throws. When several items
        // match, the last one wins, and a single item can set both the HTML and the image file.
        for (int i = 0; i < content.length(); i++) {
            JSONObject item = content.getJSONObject(i);
            if (item.getString("kind").equals("Text"))
                htmlFile = item.getString("reference");
            if (item.getString("type").equals("Contextual"))
                imageFile = item.getString("reference");
        }

        // The attributes object is required, while Headline and SubHead are optional and otherwise
        // stay null.
        JSONObject attributes = json.getJSONObject("attributes");
        if (attributes.has("Headline")) {
            header = attributes.getString("Headline");
        }
        if (attributes.has("SubHead")) {
            description = attributes.getString("SubHead");
        }
    }

    public boolean isDummy() {
        return dummy;
    }

    public String getId() {
        return id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

    public void setGroup(ArticleGroup group) {
        this.group = group;
    }

    public ArticleGroup getGroup() {
        return group;
    }

    /**
     * Matches by index rather than by identity and returns -1 when nothing matches. It needs a
     * group to be set, which dummy articles never get from Issue.
     */
    public int getIndexInGroup() {
        List<Article> articles = getGroup().getArticles();
        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i).getIndex() == getIndex()) {
                return i;
            }
        }

        return -1;
    }

    public String getHtmlFile() {
        return htmlFile;
    }

    public String getHeader() {
        return header;
    }

    public String getDescription() {
        return description;
    }

    public String getHeaderHtmlFile() {
        return headerHtmlFile;
    }

    public String getImageFile() {
        return imageFile;
    }

    /**
     * Returns the internal map itself, and getFiles is a live view of its keys.
     */
    public Map<String, Long> getFileSizes() {
        return fileSizes;
    }

    public Set<String> getFiles() { return fileSizes.keySet(); }

    public long getSize() {
        return size;
    }

    public long getSizeOfGreatestFile() {
        return sizeOfGreatestFile;
    }
}
