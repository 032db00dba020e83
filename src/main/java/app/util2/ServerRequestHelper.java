/*
 * Starts a sign-in through ClingApi, either with the credentials given or with the account saved
 * in shared preferences when auto-login is enabled.
 */
package app.util2;

import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.net.ResponseListener;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;

public abstract class ServerRequestHelper {
    public static void requestWithCredentials(String username, String password, ClingNetWorkService networkService, ResponseListener responseListener) {
        // Returns without calling the listener when there is no service or the username is empty.
        // The password is not checked.
        if (networkService == null || username == null || username.length() <= 0) {
            return;
        }

        ClingApi api = new ClingApi(networkService);
        api.signIn(username, password, responseListener);
    }


    public static void requestWithStoredAccount(ClingNetWorkService networkService, ResponseListener responseListener) {
        if (!DisplayUtils.isAutoLoginEnabled()) {
            return;
        }

        // Both values come from the stored login account map. An empty stored name ends the call
        // with no request.
        ClingSharedPreferenceUtil clingSharedPreferenceUtil = ClingSharedPreferenceUtil.getInstance();
        String username = clingSharedPreferenceUtil.getLoginNameFromMap(clingSharedPreferenceUtil.getLoginAccountMap());
        String password = clingSharedPreferenceUtil.getLoginPassFromMap(clingSharedPreferenceUtil.getLoginAccountMap());

        if (username == null || username.length() <= 0) {
            return;
        }
        requestWithCredentials(username, password, networkService, responseListener);
    }
}
