package app.model;

public class MentionedUser {
}
