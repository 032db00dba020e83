/*
 * Holds one account's login credentials, tokens and related identifiers as public fields. clear()
 * resets them, and toString() prints them all on one line.
 */
package app.model2;

public class AccountInfo {
    public String username;
    public String password;
    public boolean isLoggedIn = false;
    public long lastTimestamp;
    public String requestToken;
    public int userid = -1;
    public String accessToken;
    public String deviceId;
    public String userProfile;

    public int isDefault;

    public AccountInfo() {
    }

    /**
     * Resets every field except isLoggedIn, which keeps its value; userid returns to -1, its
     * initial unset value.
     */
    public void clear() {
        username = null;
        password = null;
        lastTimestamp = 0;
        requestToken = null;
        userid = -1;
        accessToken = null;
        deviceId = null;
        userProfile = null;
        isDefault = 0;
    }

    @Override
    public String toString() {
        // isDefault prints as true for any nonzero value and as false for 0.
        return "" +
                ("username:" + username) + ", " +
                ("password:" + password) + ", " +
                ("lastTimestamp:" + lastTimestamp) + ", " +
                ("requesttoken:" + requestToken) + ", " +
                ("userid:" + userid) + ", " +
                ("accesstoken:" + accessToken) + ", " +
                ("clingid:" + deviceId) + ", " +
                ("userprofile:" + userProfile) + ", " +
                ("isdefault:" + (isDefault != 0)) +
                "";
    }


}
