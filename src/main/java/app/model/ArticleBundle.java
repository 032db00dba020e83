/*
 * Pairs a FriendListData and a GroupInfo in public fields, both null until assigned.
 */
package app.model;

public class ArticleBundle {
    public FriendListData user = null;
    public GroupInfo article = null;

    public ArticleBundle() {
    }
}
