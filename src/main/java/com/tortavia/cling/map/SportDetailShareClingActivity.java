/*
 * Builds a one-screen card for a recorded workout and shares a half-size capture of it.
 * readIntentExtras takes the gps id, start time, calories and average heart rate from the intent
 * and loads the end time, type, pace and swolf through TrailRecordDao. onCreate then finds the
 * views and fills them, and must keep that order because bindContent uses both the fields and the
 * views. The card shows the duration, the calories and one statistic chosen by type, over a stored
 * map snapshot or a fixed picture. Each share button draws the capture area into a bitmap, halves
 * it, passes it to ActivityRegistrar.shareImage and then recycles the copy.
 */
package com.tortavia.cling.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gps.db.TrailRecordDao;
import app.model2.SportRecord;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import share.ActivityRegistrar;

import cling.db.DatabaseHelper;

/**
 * 运动记录分享页
 */
@Deprecated
public class SportDetailShareClingActivity extends ClingFinalBaseActivity {

    private static final String TAG = SportDetailShareClingActivity.class.getSimpleName();

    //地图
    private ImageView mapImage;
    //运动类型图标
    private ImageView trailIcon;
    //运动名称
    private TextView trailNameText;
    //运动时间
    private TextView durationText;
    //热量
    private TextView calorieText;

    //图标
    private ImageView difficultyIcon;
    //平均心率、配速、高层增益
    private TextView statValueText;
    //截屏区域
    private RelativeLayout captureArea;

    //Tip
    private RelativeLayout tipLayout;

    private RelativeLayout friendsButton;
    private RelativeLayout chatButton;
    private TextView tipCloseButton;

    //是否使用拍摄的地图截图
    private boolean isShootTrail = false;

    /**
     * Holds the last halved capture; each share method recycles it right after shareImage returns.
     */
    private Bitmap scaledBitmap;

    //业务参数
    private int gpsId;
    /**
     * The difference endTime minus startTime is passed to TimeFormat.formatDuration as the workout
     * duration.
     */
    private long startTime, endTime;
    private int trailType;
    private int calories;
    private int avgHeartRate;
    private int pace;
    private int avgSwolf;


    @Override
    protected void setActivityContentLayout() {
        setContentView(2131493058);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.notification_navigationbar);
    }

    @Override
    protected void onRefresh() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        readIntentExtras();
        bindViews();
        setupNavigationBar();
        bindContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNavText2Clicked() {
        // Shows the tip overlay; the close button set in bindContent hides it again.
        tipLayout.setVisibility(View.VISIBLE);
    }

    private Bitmap captureView() {

        // Draws the capture area at its current laid-out size into an RGB_565 bitmap, which has no
        // alpha channel. It is called only from click handlers, after layout; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(captureArea.getWidth(), captureArea.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        captureArea.draw(canvas);
        return bitmap;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        if (intent != null) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                // Missing keys read as 0, and the same start time and id are the lookup key for
                // the trail record.
                gpsId = bundle.getInt("gpsid");
                startTime = bundle.getLong("starttime");

                // The record supplies the end time, type, pace and swolf, while calories and heart
                // rate come from the extras.
                SportRecord trk = TrailRecordDao.loadTrailRecord(startTime, gpsId);
                LogUtil.logInfo(TAG, "SportDetailShareClingActivity tsim " + trk.toString());

                endTime = trk.endTime;
                trailType = trk.trailType;

                calories = bundle.getInt("cal");
                avgHeartRate = bundle.getInt("avghr");

                // Pace is truncated to int and then capped, e.g. 3000.7 becomes 3000 and then
                // 2400.
                pace = (int) trk.pace;

                if (pace > 2400) {
                    pace = 2400;
                }
                //swolf=>avgSwolf
                avgSwolf = trk.swimAvgSwolf;

                LogUtil.logInfo(TAG, "SportDetailShareClingActivity " +
                        "gpsid:%d, starttime:%d, endtime:%d, trailtype:%d, cal:%d, pace:%d", gpsId, startTime, endTime, trailType, calories, pace);

                // Types 9001 to 9012 have a map snapshot, so bindContent decodes the cached image
                // instead of showing a bundled picture.
                if (trailType >= 9001 && trailType <= 9012) {
                    isShootTrail = true;
                }
            }
        }
    }

    /**
     * Halves width and height with integer division and returns a new filtered bitmap, e.g.
     * 720x1281 becomes 360x640.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();

        h = h / 2;
        w = w / 2;

        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        return bitmap;
    }

    private void bindViews() {
        mapImage = (ImageView) findViewById(R.id.share_cling_iv_map);

        trailIcon = (ImageView) findViewById(R.id.share_cling_iv_xcicon);
        trailNameText = (TextView) findViewById(R.id.share_cling_tv_name);

        durationText = (TextView) findViewById(R.id.share_cling_tv_duration);
        calorieText = (TextView) findViewById(R.id.share_cling_tv_calories);

        difficultyIcon = (ImageView) findViewById(R.id.share_cling_iv_hr);

        statValueText = (TextView) findViewById(R.id.share_cling_tv_hr_value);

        captureArea = (RelativeLayout) findViewById(R.id.share_cling_capture_area);
        tipLayout = (RelativeLayout) findViewById(R.id.share_cling_rl_tips);

        tipCloseButton = (TextView) findViewById(R.id.share_cling_tv_tips_close);

        friendsButton = (RelativeLayout) findViewById(R.id.share_cling_btn_friends);
        chatButton = (RelativeLayout) findViewById(R.id.share_cling_btn_chat);

    }

    private void setupNavigationBar() {

        navBar.setNavTitle(2131822539);

        // The right icon is 20dp square and shifted by 10dp; making it clickable and visible lets
        // the tip overlay be opened.
        navBar.setNavRightImageSize(DisplayUtils.dip2px(20.0F), DisplayUtils.dip2px(20.0F));
        navBar.offsetNavRightView(DisplayUtils.dip2px(10.0F));
        navBar.setNavRightImage(2131231163);
        navBar.setNavRightClickable(true);
        navBar.setNavRightViewVisible(true);
    }

    private void bindContent() {
        //运动类型图标
        trailIcon.setImageResource(ClingCommonUtil.getIconForDeviceCode(trailType));
        //运动名称
        String name = getResources().getString(ClingCommonUtil.getTrailTypeNameId(trailType));

        // The three ranges do not overlap, so at most one brand prefix is added to the name.
        if (ClingCommonUtil.isClingPackage()) {
            if (trailType >= 9001 && trailType <= 9017) {
                name = "TRON " + name;
            }
            if (trailType >= 10001 && trailType <= 10017) {
                name = "TRNB " + name;
            }
            if (trailType >= 11001 && trailType <= 11017) {
                name = "GE " + name;
            }
        }

        trailNameText.setText(name);

        //持续时间
        String duration = TimeFormat.formatDuration(endTime - startTime);
        durationText.setText(duration);
        //能量
        calorieText.setText(String.valueOf(calories));

        //按运动类型显示配速、swolf或平均心率
        if (ClingCommonUtil.isGroupRange(trailType)) {
            difficultyIcon.setImageResource(2131231619);
            statValueText.setText(TimeFormat.formatSignedHmsQuote(pace));
        } else {
            // Type 9016 shows the average swolf instead of heart rate.
            if (trailType == 9016) {
                difficultyIcon.setImageResource(2131231634);
                statValueText.setText(String.valueOf(avgSwolf));
            } else {
                difficultyIcon.setImageResource(2131231626);
                //传入的平均心率无效时从数据库计算
                if (0 >= avgHeartRate) {
                    avgHeartRate = DatabaseHelper.getInstance().getAverageHeartRate(startTime, endTime);
                }
                statValueText.setText(String.valueOf(avgHeartRate));
            }
        }

        //地图
        if (isShootTrail) {
            Bitmap bitmap;
            // decodeFile returns null if the cached snapshot is missing, and setting null leaves
            // the map ImageView empty.
            bitmap = BitmapFactory.decodeFile(ImageLoader.getCachePath("Cling_Map_Shoot.png"));
            mapImage.setImageBitmap(bitmap);
        } else {
            // Without a snapshot, a fixed picture is chosen: one for the 6002 group, one for type
            // 9016 and a default for the rest.
            if (ClingCommonUtil.isCode6002Group(trailType)) {
                mapImage.setImageResource(2131231989);
            } else if (trailType == 9016) {
                mapImage.setImageResource(2131231990);
            } else {
                mapImage.setImageResource(2131231988);
            }
        }

        tipCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipLayout.setVisibility(View.GONE);
            }
        });

        //分享到聊天
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToChat();
            }
        });

        //分享给朋友
        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToFriends();
            }
        });

    }

    private void shareToChat() {
        LogUtil.logInfo(TAG, "shareImgToChat is in");
        // The capture is taken at click time, so it shows the card exactly as currently drawn,
        // including the tip overlay if it lies inside the capture area.
        Bitmap bitmap = captureView();

        LogUtil.logInfo(TAG, "orgin bitmap byte count is " + bitmap.getAllocationByteCount());
        Bitmap scaled = scaleBitmap(bitmap);
        scaledBitmap = scaled;
        LogUtil.logInfo(TAG, "scaled bitmap byte count is " + scaled.getAllocationByteCount());

        if (scaledBitmap != null) {
            // Mode 0 is used for chat and mode 1 for friends, as in the other share activity.
            ActivityRegistrar.shareImage(scaledBitmap, 0);
            scaledBitmap.recycle();
        }
    }

    private void shareToFriends() {
        LogUtil.logInfo(TAG, "shareImgToFriends is in");
        // Same steps as shareToChat, but shared with mode 1 and without the null check.
        Bitmap bitmap = captureView();

        LogUtil.logInfo(TAG, "orgin bitmap byte count is " + bitmap.getAllocationByteCount());
        Bitmap scaled = scaleBitmap(bitmap);
        scaledBitmap = scaled;
        LogUtil.logInfo(TAG, "scaled bitmap byte count is " + scaled.getAllocationByteCount());

        ActivityRegistrar.shareImage(scaledBitmap, 1);
        scaledBitmap.recycle();
    }


}
