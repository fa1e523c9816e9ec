/*
 * Builds one page of an issue from its JSON description. It sums the byte sizes listed under
 * "resources", takes the thumbnail reference from the "content" array, and reads size, spread,
 * span and layout values from "attributes". The page index and the article list are not in the
 * JSON and are filled in afterwards through setIndex and addArticle.
 */
package com.valtalia.enews.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page {

    private int index;

    private String thumbnail = null;

    private String id;
    private double aspectRatio = 0;
    private boolean spread;
    private String span;

    private long width;
    private long height;
    private String layoutDesk;
    private List<Article> articles = new ArrayList<Article>();
    private Map<String, Long> fileSizes = new HashMap<String, Long>();
    private long size = 0;
    private long sizeOfGreatestFile = 0;


    public Page(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getString("id");

        JSONObject resources = jsonObject.getJSONObject("resources");

        // Each resource size arrives as a string and is parsed; a value that is not a number
        // throws NumberFormatException rather than JSONException.
        for (Iterator<String> fileNames = resources.keys(); fileNames.hasNext(); ) {
            String fileName = fileNames.next();
            long fileSize = Long.parseLong(resources.getString(fileName));

            // A name already recorded is skipped, so it is counted only once in size.
            if (!fileSizes.containsKey(fileName)) {
                fileSizes.put(fileName, fileSize);
                size += fileSize;
                // For example, resources of 120 and 300 bytes give size 420 and sizeOfGreatestFile
                // 300.
                sizeOfGreatestFile = Math.max(sizeOfGreatestFile, fileSize);
            }
        }

        JSONObject attributes = jsonObject.getJSONObject("attributes");
        JSONArray contents = jsonObject.getJSONArray("content");
        for(int i=0;i<contents.length();i++) {
            JSONObject content = contents.getJSONObject(i);
            // If several entries have the kind "Thumbnail", the last one wins; with none,
            // thumbnail stays null.
            if(content.getString("kind").equals("Thumbnail")) {
                thumbnail = content.getString("reference");
            }
        }

        // A page counts as a spread only when SpreadPageName is present and non-empty.
        spread = attributes.has("SpreadPageName") && attributes.getString("SpreadPageName").length() > 0;
        span = attributes.optString("Span");
        width = attributes.getLong("ObjectWidth");
        height = attributes.getLong("ObjectHeight");
        layoutDesk = attributes.getString("LayoutDeskCont");

        // optString yields an empty string for a missing Span, so an absent or empty span is
        // stored as null.
        if(span != null && span.isEmpty()) {
            span = null;
        }

        // Width 1200 and height 1600 give 0.75; a height of zero gives Infinity or NaN instead of
        // throwing.
        aspectRatio = (double)width / (double)height;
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

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isSpread() {
        return spread;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public long getSizeOfGreatestFile() {
        return sizeOfGreatestFile;
    }

    public void addArticle(Article article) {
        articles.add(article);
    }

    /**
     * Returns the live list, so callers' changes affect this page.
     */
    public List<Article> getArticles() {
        return articles;
    }

    public String getSpan() {
        return span;
    }

    public Map<String, Long> getFileSizes() {
        return fileSizes;
    }

    public Set<String> getFiles() {
        return fileSizes.keySet();
    }

    public long getSize() {
        return size;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public String getLayoutDesk() {
        return layoutDesk;
    }
}
