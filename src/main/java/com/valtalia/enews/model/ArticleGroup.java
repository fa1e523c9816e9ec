/*
 * Mutable bean: setters fill the desk data and addArticle appends articles in call order.
 */
package com.valtalia.enews.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of consecutive articles of one desk (LayoutDeskCont), with the desk's colour.
 */
public class ArticleGroup {
    private int index;
    private String name;
    /**
     * Kept as the string given, with no parsing or checking.
     */
    private String color;
    /**
     * Created empty and returned as is by getArticles, so callers see later additions and can
     * change the group's own list.
     */
    private List<Article> articles = new ArrayList<Article>();

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void addArticle(Article article) {
        articles.add(article);
    }

    public List<Article> getArticles() {
        return articles;
    }
}
