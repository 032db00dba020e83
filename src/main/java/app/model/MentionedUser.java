/*
 * A plain holder pairing a user id with the nickname shown after @.
 */
package app.model;

/**
 * A user named with @ in a comment.
 */
public class MentionedUser {
    public int userId;
    public String nickname;
}
