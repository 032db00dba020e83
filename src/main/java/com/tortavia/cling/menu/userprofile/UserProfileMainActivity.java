/*
 * Shows the stored user profile and lets the user change only the signature, which it sends to the
 * server. On create, and again on every resume, it copies the shared DeviceState profile into the
 * helper profile. While copying it fills an empty province or city with "Beijing" and an empty
 * district with "Others" in both objects, then fills the id, name, gender icon, age, province and
 * signature views. When the network service is ready it sends the current signature through
 * editUserProfile and loads the avatar from imagePath with downloadListener. The next button and
 * onIdle both open the name and avatar page.
 */
package com.tortavia.cling.menu.userprofile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.ClingSharedPreferenceUtil;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import app.util2.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.MemberProfile;
import app.model2.UserProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

@Deprecated
public class UserProfileMainActivity extends ClingNavigationActivity {
    protected static final String TAG = "UserProfileMainActivity";

    private TextView memberIdView = null;
    private TextView nameView = null;
    private RecyclingImageView avatarView = null;
    private ImageView genderIcon = null;
    private TextView ageView = null;
    private TextView provinceView = null;
    private EditText signatureEdit = null;
    /**
     * Holds the avatar location, set from the shared profile's avatarPath in onCreate and
     * onResume. onNetworkReady loads the avatar only when this value and avatarView are both
     * non-null.
     */
    private String imagePath;

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.pageuserprofilemain);
    }

    @Override
    protected void onIdle() {
        // The next button calls this too, so both paths open the same name and avatar page.
        openActivity(UserProfileNamePageActivity.class);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.navbar);
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that builds this field, which is the
     * UI thread for an activity, so it may touch avatarView directly. decodeByteArray returns null
     * for bytes it cannot decode, and setImageBitmap(null) then empties the view.
     */
    private Handler imageHandler = new Handler() {
        public void handleMessage(Message msg) {

            // the message carries the encoded avatar image bytes
            if (msg.what == 123) {
                byte[] Pic = (byte[]) msg.obj;
                Bitmap bmp = BitmapFactory.decodeByteArray(Pic, 0,
                        Pic.length);
                avatarView.setImageBitmap(bmp);
            }
        }
    };

    /**
     * Acts only on file downloads. The string, map and raw HTTP callbacks do nothing and return
     * false, and network failures are dropped, so the reply to a setUserProfile request is never
     * examined here.
     */
    private ResponseListener downloadListener = new ResponseListener() {
        @Override
        public void onResponse(ServerRequest sr, String result) {
        }

        @Override
        public boolean onResponse(ServerRequest sr, HashMap<String, Object> jo) {
            return false;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest sr, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest sr, Object h) {
            // Only URLs that ImageLoader accepts as cacheable avatars are drawn; any other
            // download handed to this listener is ignored.
            if (ImageLoader.isCacheableAvatar(sr.url)) {
                createImageView(sr.url, h);
            }
        }

        @Override
        public void onNetworkFailed(ServerRequest sr, Object resultItem) {

        }
    };

    @Override
    protected void onNetworkReady() {
        LogUtil.logInfo(TAG, "onNetworkServiceConnected is in");

        // editUserProfile checks networkService again itself, so this branch only picks the log
        // line.
        if (networkService != null) {
            LogUtil.logInfo(TAG, "mClingNetWorkService in onNetworkServiceConnected is ok");
            editUserProfile();
        } else {
            LogUtil.logInfo(TAG, "mClingNetWorkService in onNetworkServiceConnected is null");
        }
        // The avatar is loaded here rather than in onCreate because the load needs the service.
        // downloadListener receives the file, and its download callback puts it into the view.
        if (null != avatarView && null != imagePath) {
            loadImageCached(avatarView, imagePath, downloadListener, true, true);
        }
    }

    @Override
    protected void onNetworkDisconnected() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        needsNetwork = true;

        navBar.setNavTitle(R.string.usermainpagetitle);

        // upm is the shared profile, which is read from and also written back when defaults are
        // filled in. PriwriteModel is the helper that editUserProfile later reads the signature
        // from.
        UserProfile upm = DeviceState.getInstance().getSharedHelper();

        UserProfile PriwriteModel = DeviceState.getInstance().getHelper();

        if (null == PriwriteModel) {
            LogUtil.logInfo(TAG, "PriwriteModel is null");
        }
        LogUtil.logInfo(TAG, "PriwriteModel.mBirthday is " + PriwriteModel.birthday);

        // Copies each shown field from the shared profile into the helper so that both agree
        // before the views are filled. The signature is copied once more after the stored
        // pre-write profile has been removed.
        PriwriteModel.avatarPath = upm.avatarPath;
        PriwriteModel.nickname = upm.nickname;
        PriwriteModel.gender = upm.gender;
        PriwriteModel.birthday = upm.birthday;
        PriwriteModel.height = upm.height;
        PriwriteModel.weight = upm.weight;
        PriwriteModel.location = upm.location;

        PriwriteModel.signature = upm.signature;

        PriwriteModel.province = upm.province;

        if (PriwriteModel.province == null) {
            LogUtil.logInfo(TAG, "PriwriteModel.mProvince==null");
        }

        // A null or empty province becomes "Beijing" in both objects, so the province view below
        // shows that instead of a blank. For example, upm.province "" has length 0, and both
        // fields become "Beijing". City follows the same rule, and district falls back to
        // "Others".
        if (PriwriteModel.province == null || PriwriteModel.province.length() <= 0) {
            upm.province = "Beijing";
            PriwriteModel.province = "Beijing";
        }

        PriwriteModel.city = upm.city;

        if (PriwriteModel.city == null || PriwriteModel.city.length() <= 0) {
            upm.city = "Beijing";
            PriwriteModel.city = "Beijing";
        }

        PriwriteModel.district = upm.district;

        if (PriwriteModel.district == null || PriwriteModel.district.length() <= 0) {
            upm.district = "Others";
            PriwriteModel.district = "Others";
        }

        // Removes the stored pre-write profile after the helper has been refreshed from the shared
        // profile. The name page loads that stored profile in onStart and saves it in onStop.
        ClingSharedPreferenceUtil.getInstance().removePreWriteUserProfile();

        PriwriteModel.signature = upm.signature;

        memberIdView = (TextView) findViewById(R.id.memberid);

        memberIdView.setText("" + upm.dateLocal);
        LogUtil.logInfo("tag", "mMemberId is " + upm.dateLocal);

        avatarView = (RecyclingImageView) findViewById(R.id.avatar);
        imagePath = upm.avatarPath;
        LogUtil.logInfo(TAG, "10 imagepath is  " + imagePath);
        nameView = (TextView) findViewById(R.id.pageuprofile_username);
        nameView.setText(upm.nickname);

        genderIcon = (ImageView) findViewById(R.id.gendericon);

        // Gender 1 selects the male icon; any other value, such as 0 or 2, selects the female
        // icon.
        if (upm.gender == 1) {
            genderIcon.setBackground(this.getResources().getDrawable(R.drawable.profile_male_icon));
        } else {
            genderIcon.setBackground(this.getResources().getDrawable(R.drawable.profile_female_icon));
        }

        ageView = (TextView) findViewById(R.id.pageuprofile_age);
        ageView.setText(String.valueOf(upm.age2));
        provinceView = (TextView) findViewById(R.id.pageuprofile_province);

        provinceView.setText(upm.province);

        signatureEdit = (EditText) findViewById(R.id.pageuserprofilemain_signature);

        String memberSign = PriwriteModel.signature;
        // The box is filled only for a non-empty signature, so a null or "" value leaves whatever
        // text the layout gives it.
        if (memberSign != null && memberSign.length() > 0) {
            signatureEdit.setText(PriwriteModel.signature);
        }

        // A final copy lets the anonymous listener capture the helper. Writes made through it
        // reach the same object that getHelper returned during onCreate.
        final UserProfile PriwriteModel2 = PriwriteModel;
        signatureEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On any editor action the text goes to both the helper and the shared profile, so
                // onResume's copy from shared to helper keeps the edit, and then the signature is
                // sent. Returning false leaves the action unconsumed, so the editor's default
                // handling still runs.
                PriwriteModel2.signature = signatureEdit.getText().toString();
                DeviceState.getInstance().getSharedHelper().signature = PriwriteModel2.signature;
                LogUtil.logInfo(TAG, "PriwriteModel.mMemberSign is" + PriwriteModel2.signature);
                editUserProfile();
                return false;
            }
        });

        View pageuserprofileNext = findViewById(R.id.pageuserprofile_next);

        pageuserprofileNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberProfile helper = DeviceState.getInstance().getHelper();
                LogUtil.logInfo(TAG, "PriwriteModel.mProvince " + helper.province);
                onIdle();
            }
        });

    }

    /**
     * Sends setUserProfile with a single "signature" entry whose value is the helper's signature.
     * onResume copies the shared signature into that field. The request is only queued when
     * networkService is set, and exceptions while queuing are printed, not rethrown.
     */
    private void editUserProfile() {
        Map<String, String> m = new HashMap<String, String>();

        MemberProfile uph = DeviceState.getInstance().getHelper();
        LogUtil.logInfo(TAG, "edituserprofile mMemberSign is " + uph.signature);

        // A null signature goes into the map as a null value, which HashMap accepts; it is passed
        // on to ServerRequest as it is.
        m.put("signature", uph.signature);

        // The reply comes back through downloadListener, which ignores every callback except file
        // downloads.
        ServerRequest sr = new ServerRequest("setUserProfile", m, downloadListener);

        try {
            if (networkService != null) {
                networkService.addRequest(sr);
                LogUtil.logInfo(TAG, "editUserProfile() finished");
            } else {
                LogUtil.logInfo(TAG, "mClingNetWorkService is null");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Repeats the onCreate copy through the MemberProfile view of the helper, where two fields
     * get other data: avatar gets the avatar path and industry gets the district. Readers of these
     * fields elsewhere see these values.
     */
    @Override
    protected void onResume() {

        // Runs after onCreate on first start and again on every return to the page. The copy and
        // view fill below therefore repeat and pick up any change made to the shared profile while
        // the page was hidden.
        super.onResume();
        UserProfile upm = DeviceState.getInstance().getSharedHelper();

        MemberProfile PriwriteModel = DeviceState.getInstance().getHelper();

        if (null == PriwriteModel) {
            LogUtil.logInfo(TAG, "PriwriteModel is null");
        }
        LogUtil.logInfo(TAG, "PriwriteModel.mBirthday is " + PriwriteModel.birthday);

        PriwriteModel.avatar = upm.avatarPath;
        PriwriteModel.nickname = upm.nickname;
        PriwriteModel.gender = upm.gender;
        PriwriteModel.birthday = upm.birthday;
        PriwriteModel.height = upm.height;
        PriwriteModel.weight = upm.weight;
        PriwriteModel.location = upm.location;

        PriwriteModel.signature = upm.signature;

        PriwriteModel.province = upm.province;

        if (PriwriteModel.province == null) {
            LogUtil.logInfo(TAG, "PriwriteModel.mProvince==null");
        }

        // Uses the same defaults as onCreate but tests with equals("") instead of length; both
        // treat null and the empty string alike.
        if (PriwriteModel.province == null || PriwriteModel.province.equals("")) {
            upm.province = "Beijing";
            PriwriteModel.province = "Beijing";
        }

        PriwriteModel.city = upm.city;

        if (PriwriteModel.city == null || PriwriteModel.city.equals("")) {
            upm.city = "Beijing";
            PriwriteModel.city = "Beijing";
        }

        PriwriteModel.industry = upm.district;

        if (PriwriteModel.industry == null || PriwriteModel.industry.equals("")) {
            upm.district = "Others";
            PriwriteModel.industry = "Others";
        }

        ClingSharedPreferenceUtil.getInstance().removePreWriteUserProfile();

        PriwriteModel.signature = upm.signature;

        memberIdView = (TextView) findViewById(R.id.memberid);

        memberIdView.setText("" + upm.dateLocal);
        LogUtil.logInfo("tag", "mMemberId is " + upm.dateLocal);

        avatarView = (RecyclingImageView) findViewById(R.id.avatar);
        imagePath = upm.avatarPath;
        LogUtil.logInfo(TAG, "20 imagepath is  " + imagePath);
        nameView = (TextView) findViewById(R.id.pageuprofile_username);
        nameView.setText(upm.nickname);

        genderIcon = (ImageView) findViewById(R.id.gendericon);

        if (upm.gender == 1) {
            genderIcon.setBackground(this.getResources().getDrawable(R.drawable.profile_male_icon));
        } else {
            genderIcon.setBackground(this.getResources().getDrawable(R.drawable.profile_female_icon));
        }

        LogUtil.logInfo(TAG, "CurrentYear  is " + Calendar.getInstance().get(Calendar.YEAR));

        // Parses birthday in year-month-day form, so "1990-05-12" gives birthyear 1990. On a
        // ParseException the trace is printed and birthCalendar keeps the current time, so
        // birthyear becomes the current year.
        DateFormat format = null;
        Calendar birthCalendar = null;
        format = new SimpleDateFormat("yyyy-MM-dd");
        birthCalendar = Calendar.getInstance();

        try {
            birthCalendar.setTime(format.parse(upm.birthday));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int birthyear = birthCalendar.get(Calendar.YEAR);

        ageView = (TextView) findViewById(R.id.pageuprofile_age);
        ageView.setText("" + upm.age2);

        provinceView = (TextView) findViewById(R.id.pageuprofile_province);

        provinceView.setText(upm.province);

        signatureEdit = (EditText) findViewById(R.id.pageuserprofilemain_signature);

        String memberSign = PriwriteModel.signature;
        if (memberSign != null && memberSign.length() > 0) {
            signatureEdit.setText(PriwriteModel.signature);
        }

        // Only logs here; sending the signature and loading the avatar wait for onNetworkReady.
        if (networkService != null) {
            LogUtil.logInfo(TAG, "mClingNetWorkService in onresume is ok");
        } else {
            LogUtil.logInfo(TAG, "mClingNetWorkService in onresume is null");
        }

    }

}
