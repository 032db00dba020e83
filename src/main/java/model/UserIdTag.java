package model;

/**
 * Tag of a minute-data request made for one user, so the response is applied only while that
 * user is still signed in.
 */
public class UserIdTag {
    public int userId;

    public UserIdTag(int userId) {
        this.userId = userId;
    }
}
