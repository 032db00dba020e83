/*
 * Built from a parsed response map in the constructor. profile stays null without an author, and
 * articles is never null: it is empty when there are no contents.
 */
package model;

import app.model.Article;
import app.model2.UserProfile;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * A page of social/content/list for one user: the author's profile and the posts.
 */
public class UserHomeContent {
    public UserProfile profile;
    public ArrayList<Article> articles = new ArrayList<Article>();

    public UserHomeContent(Map response) {
        Map data = DisplayUtils.getMap(response, "data");
        // Reads the fields from under "data" when that map is present, otherwise from the top
        // level of the response.
        if (data == null) {
            data = response;
        }
        Map author = DisplayUtils.getMap(data, "author");
        if (author != null) {
            profile = new UserProfile(author);
        }
        ArrayList list = DisplayUtils.getList(data, "contents");
        if (list != null) {
            for (Object item : list) {
                // Entries that are not maps are skipped, so a list holding one map and one string
                // gives one article.
                if (item instanceof Map) {
                    articles.add(new Article((Map) item));
                }
            }
        }
    }
}
