/*
 * Runs a smart-scale measurement screen: it binds a Bluetooth LE service, turns the service's
 * broadcasts into handler messages, and switches among a search layout, a weight layout and a
 * failure layout. Hex data frames either update the stored weight and the live display or, for the
 * end frame, stop the display and store the impedance. A disconnect then combines both with the
 * user's profile to compute body fat. The service is bound when the layout is set and on each
 * resume, and stopped and unbound on pause; the receiver is registered on resume and unregistered
 * on destroy.
 */
package com.tortavia.cling.homepage.smartweight;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.cynovel.smartscalesdk.BluetoothLeService;
import com.cynovel.smartscalesdk.SdkLogger;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import app.util.LogUtil;
import com.tortavia.cling.view.WeightParaView;
import app.model2.UserProfile;
import util.TagLog;
import com.tortavia.clingsdk.util.GenderUtil;
import app.util.DeviceState;
import com.holtek.libHTBodyfat.BodyComposition;
import app.util.VersionUtil;

public class SearchSmartScaleActivity extends ClingBleBaseActivity {
    private WeightParaView weightParaView;

    private RelativeLayout searchLayout;

    private RelativeLayout failLayout;

    /**
     * Last weight parsed from a non-end frame; it survives the end frame so computeBodyFat can
     * still use it after the disconnect.
     */
    private double weight;

    /**
     * Set only from an end frame and never reset in the code shown, so a later measurement without
     * an end frame reuses the previous value.
     */
    private int impedance;

    private Intent serviceIntent;
    private BluetoothLeService bluetoothService;
    /**
     * Self-reference set in setActivityContentLayout; onResume treats it being non-null as proof
     * that serviceIntent has been created.
     */
    private SearchSmartScaleActivity activity;
    /**
     * Holds the result of the latest bindService call and is cleared in onPause.
     */
    private boolean serviceBound;

    /**
     * Created with the no-argument constructor, so messages are handled on the looper of the
     * thread that builds the activity, where touching the views is allowed. Codes 17, 68 and 136
     * show the search layout, 34 the weight layout and 153 the failure layout; 119 carries a data
     * frame and 0 triggers the body-fat calculation. The remaining codes only log or do nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 17:
                    String connecting = (String) msg.obj;
                    TagLog.debug("SearchSmartScaleActivit", "STATE_CONNECTING");
                    showSearchView();
                    break;

                case 34:
                    String connected = (String) msg.obj;
                    TagLog.debug("SearchSmartScaleActivit", "STATE_CONNECTED");
                    showWeightView();
                    break;

                case 0:
                    String disconnected = (String) msg.obj;
                    TagLog.debug("SearchSmartScaleActivit", "STATE_DISCONNECTED");
                    // A disconnect ends the measurement: body fat is computed from the last parsed
                    // weight and the impedance of the end frame (0 until one arrives).
                    computeBodyFat();
                    break;

                case 51:
                    String disconnecting = (String) msg.obj;
                    TagLog.debug("SearchSmartScaleActivit", "STATE_DISCONNECTING");
                    break;

                case 85:
                    String writeSucceed = (String) msg.obj;
                    break;

                case 102:
                    String notify = (String) msg.obj;
                    TagLog.debug("SearchSmartScaleActivit", "STATE_NOTIFY");
                    break;

                case 119:
                    String data = (String) msg.obj;
                    TagLog.debug("SearchSmartScaleActivit", "----data----" + data);
                    onDataReceived(data);
                    break;

                case 68:
                    String searchdevice = (String) msg.obj;
                    String[] device = searchdevice.split(",");
                    TagLog.debug("SearchSmartScaleActivit", "STATE_SEARCHDEVICE");
                    showSearchView();
                    break;

                case 136:
                    String search = (String) msg.obj;
                    TagLog.debug("SearchSmartScaleActivit", "STATE_SEARCHING");
                    showSearchView();
                    break;

                case 153:
                    String searchfail = (String) msg.obj;
                    TagLog.debug("SearchSmartScaleActivit", "STATE_SEARCHFAIL");
                    showSearchFailView();
                    break;
            }
        }
    };

    /**
     * Maps each known action to a handler code and sends the extra of the same name as the message
     * object. Actions it does not match, including the services-discovered and disconnecting
     * actions that the filter still admits, return without sending anything.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data;
            // The message is obtained before the action is known; on the unmatched path it is
            // simply never sent.
            Message msg = handler.obtainMessage();
            TagLog.debug("SearchSmartScaleActivit", "----action---" + action);
            if ("search_device".equals(action)) {
                data = intent.getStringExtra("search_device");
                msg.what = 68;
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                data = intent.getStringExtra("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                msg.what = 34;
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                data = intent.getStringExtra("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                msg.what = 0;
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                data = intent.getStringExtra("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
                msg.what = 17;
            } else if ("com.example.bluetooth.le.EXTRA_DATA".equals(action)) {
                data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                msg.what = 119;
            } else if ("write_succeed".equals(action)) {
                data = intent.getStringExtra("write_succeed");
                msg.what = 85;
            } else if ("com.example.bluetooth.le.ACTION_NOTIFY".equals(action)) {
                data = intent.getStringExtra("com.example.bluetooth.le.ACTION_NOTIFY");
                msg.what = 102;
            } else if ("com.example.bluetooth.le.ACTION_SEARCHING".equals(action)) {
                data = intent.getStringExtra("com.example.bluetooth.le.ACTION_SEARCHING");
                msg.what = 136;
            } else if ("com.example.bluetooth.le.ACTION_SEARCHFAIL".equals(action)) {
                // This branch sends the message and logs the failure itself, then returns before
                // the shared send at the end.
                data = intent.getStringExtra("com.example.bluetooth.le.ACTION_SEARCHFAIL");
                msg.what = 153;
                msg.obj = data;
                handler.sendMessage(msg);
                SdkLogger.log("-------搜索失败------");
                return;
            } else {
                return;
            }
            msg.obj = data;
            handler.sendMessage(msg);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            // Requires the binder to be BluetoothLeService's LocalBinder, or the cast throws.
            bluetoothService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // If the service cannot initialize, the screen closes instead of waiting for scale
            // data.
            if (!bluetoothService.initialize()) {
                finish();
                return;
            } else {
                LogUtil.log("SearchSmartScaleActivit",
                        "mBluetoothLeService init success");
            }
            if (bluetoothService != null)
                bluetoothService.setName("000FatScale01");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    /**
     * Weight is parsed from every frame except the one that ends the measurement, which keeps the
     * last weight. The data must hold at least 10 characters, or substring throws.
     */
    private void onDataReceived(String data) {
        // A frame with this prefix marks the end of the measurement. Any other frame updates the
        // weight and the live weight display.
        if (data.substring(0, 10).equals("020f0f0f0f")) {
            // The four impedance bytes follow the five-byte prefix; dropping the first byte puts
            // them at the hex chars 8-16 that parseImpedance reads.
            String im = data.substring(2);
            weightParaView.stopMeasuring();
            if (!TextUtils.isEmpty(im)) {
                impedance = parseImpedance(im);
            }
        } else {
            weight = parseWeight(data);
            weightParaView.setWeightValue(weight);
            weightParaView.startMeasuring();
        }
    }

    /**
     * Reads bytes 2 and 3 of the frame (hex chars 4-8), keeps the low 6 bits of the first one and
     * divides by 10. Example: chars "41F4" give 0x41 & 0x3F = 1, then (1 << 8) + 0xF4 = 500, which
     * returns 50.0. A short or non-hex frame is caught here: a failure on the first byte yields 0,
     * a failure on the second keeps the first byte and uses 0 for the second.
     */
    private double parseWeight(String data) {
        int highByte = 0;
        int lowByte;
        try {
            highByte = Integer.parseInt(data.substring(4, 6), 16);
            lowByte = Integer.parseInt(data.substring(6, 8), 16);
        } catch (Exception e) {
            lowByte = 0;
            e.printStackTrace();
        }
        // With 6 + 8 bits the result lies between 0.0 and 16383 / 10 = 1638.3.
        double wb = ((((highByte & 0x3F) << 8) + lowByte) / 10.0);
        TagLog.debug("SearchSmartScaleActivit", "weight : " + wb);
        return wb;
    }

    /**
     * Builds a big-endian 32-bit value from hex chars 8-16 of the shortened frame. Example:
     * "000001F4" gives 1 << 8 plus 0xF4, that is 500. If parsing stops partway, bytes read before
     * the failure keep their values and later ones stay 0. A first byte of 0x80 or more overflows
     * int and gives a negative impedance.
     */
    private int parseImpedance(String im) {
        int byte1 = 0;
        int byte2 = 0;
        int byte3 = 0;
        int byte4 = 0;
        int impedance;
        try {
            byte1 = Integer.parseInt(im.substring(8, 10), 16);
            byte2 = Integer.parseInt(im.substring(10, 12), 16);
            byte3 = Integer.parseInt(im.substring(12, 14), 16);
            byte4 = Integer.parseInt(im.substring(14, 16), 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        impedance = (byte1 << 24) + (byte2 << 16) + (byte3 << 8) + byte4;
        TagLog.debug("SearchSmartScaleActivit", "impedance : " + impedance);
        return impedance;
    }

    /**
     * Also admits the services-discovered and disconnecting actions, which the receiver then
     * ignores.
     */
    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTING");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
        intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA");
        intentFilter.addAction("search_device");
        intentFilter.addAction("write_succeed");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_NOTIFY");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_SEARCHING");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_SEARCHFAIL");
        return intentFilter;
    }

    /**
     * Each of the three show methods leaves exactly one of the three views visible.
     */
    private void showSearchView() {
        searchLayout.setVisibility(View.VISIBLE);
        weightParaView.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
    }

    private void showWeightView() {
        searchLayout.setVisibility(View.GONE);
        weightParaView.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
    }

    private void showSearchFailView() {
        searchLayout.setVisibility(View.GONE);
        weightParaView.setVisibility(View.GONE);
        failLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a loaded user profile, since a null profile throws here. Height, age and sex code go
     * to the body-fat calculation along with weight and impedance; a rate it computes is shown to
     * one decimal.
     */
    private void computeBodyFat() {
        // The profile supplies height, age and gender; only its integer part of height is used.
        UserProfile userInfo = DeviceState
                .getInstance().getSharedHelper();
        int height = (int) userInfo.height;
        int age = userInfo.age2;
        int sex = GenderUtil.toSexCode(userInfo.gender);
        BodyComposition composition = new BodyComposition(weight, height, age, sex, impedance);
        // On any other result the body-fat display keeps whatever value it showed before.
        if (composition.calculate() == BodyComposition.OK) {
            // Rounds to one decimal: 23.46 becomes 234.6, rounds to 235, and 235 / 10f gives 23.5.
            weightParaView.setBodyFatRateValue(Math.round(composition.bodyFatPercentage * 10) / 10f);
        }
    }

    @Override
    protected void initNavBar() {
        super.initNavBar();
        // navBar is an inherited field that this screen fills with its own view and title.
        navBar = (NavigationBarView) this.findViewById(R.id.nbv_search_smart_scale);
        navBar.setNavTitle(R.string.TEXT_SCAN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TagLog.debug("SearchSmartScaleActivit", "onDestroy");
        unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TagLog.debug("SearchSmartScaleActivit", "onPause");
        if (serviceIntent != null) {
            // Stops and unbinds the service; onResume binds it again.
            stopService(serviceIntent);
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TagLog.debug("SearchSmartScaleActivit", "onResume");
        // On Android 13 and later the receiver is registered as not exported; earlier versions
        // instead require senders to hold the permission from VersionUtil.
        if (VersionUtil.isAndroid13OrLater()) {
            registerReceiver(receiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, createIntentFilter(), VersionUtil.RECEIVER_PERMISSION, null);
        }
        // activity is set in setActivityContentLayout, so every resume after that rebinds the
        // service that onPause unbound.
        if (activity != null) {
            serviceBound = bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void setActivityContentLayout() {
        super.setActivityContentLayout();
        this.setContentView(R.layout.activity_search_smart_scale);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_search_scale_view);
        weightParaView = (WeightParaView) findViewById(R.id.weight_para_view);
        failLayout = (RelativeLayout) findViewById(R.id.rl_search_fail);
        LogUtil.trace("SearchSmartScaleActivit");
        activity = this;
        // The same intent is reused for every bind, for stopService in onPause and for rebinding
        // in onResume.
        serviceIntent = new Intent(this, BluetoothLeService.class);
        serviceBound = bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }
}
