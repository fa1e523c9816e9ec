/*
 * Holds an ordered, changeable list of pages that a caller builds up with add, addAll and clear.
 */
package com.valtalia.enews.model;

import java.util.ArrayList;
import java.util.List;

public class PageSpan implements Cloneable {

    private List<Page> pages = new ArrayList<Page>();

    /**
     * Appends the other span's Page objects themselves, so both spans then share those pages.
     */
    public void addAll(PageSpan pageSpan) {
        pages.addAll(pageSpan.pages);
    }

    public int size() {
        return pages.size();
    }

    public Page getPage(int index) {
        return pages.get(index);
    }

    public void add(Page page) {
        pages.add(page);
    }

    public void add(int index, Page page) {
        pages.add(index, page);
    }

    public void clear() {
        pages.clear();
    }

    public List<Page> getPages() {
        return pages;
    }

    /**
     * Maps a page's own index to its position here, for example pages with indexes 4 and 5 give 1
     * for 5, and -1 when no page has that index.
     */
    public int getIndex(int pageIndex) {
        for(int i=0;i<pages.size();i++) {
            if(pages.get(i).getIndex() == pageIndex) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsSpreads() {
        for(Page page: pages) {
            if(page.isSpread()) {
                return true;
            }
        }
        return false;
    }

}
