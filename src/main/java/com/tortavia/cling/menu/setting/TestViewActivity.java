/*
 * Screen that lets a user type peripheral settings and push them straight to the connected device
 * through the inherited communicatorService. onCreate adds one inflated layout that holds two
 * panels, shows the one picked by DisplayUtils.isGoGpsDevice or isVocDevice, and then binds the
 * views of both panels and attaches their listeners. Each send button checks that its required
 * fields are filled, parses them inside a try block, fills a new device-model object, stores it on
 * the service and asks the service to send it at once. The spinner listeners cache the chosen
 * colors and sample rate in fields that the send handlers read later. The accelerometer send also
 * decides whether the manual-sync button is enabled.
 */
package com.tortavia.cling.menu.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.LogUtil;
import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingRulerView;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACCDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ARROW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_VIBRATION;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestViewActivity extends ClingFinalBaseActivity {
    private static final String TAG = TestViewActivity.class.getSimpleName();

    /**
     * Only read by onFling, so that flings starting on the ruler are not passed to the base
     * gesture handling.
     */
    private ClingRulerView rulerView = null;

    private EditText  airAqiEdit;
    private EditText  levelAqiEdit;
    private EditText  airPm25Edit;
    private EditText  levelPm25Edit;
    private EditText  airPm10Edit;
    private EditText  levelPm10Edit;
    private EditText  airSo2Edit;
    private EditText  levelSo2Edit;
    private EditText  airNo2Edit;
    private EditText  levelNo2Edit;
    private EditText  airO3Edit;
    private EditText  levelO3Edit;
    private EditText  airCoEdit;
    private EditText  levelCoEdit;
    private EditText  latitudeEdit;
    private EditText  longitudeEdit;
    private TextView airInfoSendButton;
    private TextView locationSendButton;
    private ScrollView vocScrollView;
    private ScrollView gogScrollView;

    private EditText arrowDirEdit;
    private EditText arrowEdit2;
    private EditText arrowEdit3;
    private EditText arrowEdit4;
    private EditText arrowEdit5;
    private EditText arrowEdit6;
    private EditText arrowEdit7;
    private Spinner arrowBgColorSpinner;
    private Spinner arrowColorSpinner;
    private EditText shineFreqEdit;
    private EditText shineIntervalEdit;
    private EditText shineDuringEdit;
    private ClingSwitchButton arrowShineSwitch;
    private TextView arrowSendButton;

    private EditText vibraFreqEdit;
    private EditText vibraIntervalEdit;
    private EditText vibraDuringEdit;
    private ClingSwitchButton vibraEnableSwitch;
    private TextView vibraSendButton;
    
    private ClingSwitchButton accAutoSyncSwitch;
    private EditText accSampleIntervalEdit;
    private EditText accSampleDuringEdit;
    private Spinner  sampleRateSpinner;
    private TextView accSendButton;
    private TextView accManualSyncText;
    /**
     * Built in setupGogListeners from SAMPLE_RATES, so position n in the sample-rate spinner
     * always matches SAMPLE_RATES[n].
     */
    private ArrayAdapter sampleRateAdapter;

    /**
     * Shared by both color spinners. Each entry holds a display name and a 24-bit RGB value with
     * no alpha byte. The listeners map a spinner position to its colorValue by index, so the order
     * here is also the order shown in the drop-down.
     */
    private List colorList = new ArrayList(Arrays.asList(
            new ColorItem("黑色", 0x000000),
            new ColorItem("白色", 0xffffff),
            new ColorItem("红色", 0xff0000),
            new ColorItem("绿色", 0x00ff00),
            new ColorItem("蓝色", 0x0000ff),
            new ColorItem("黄色", 0xffff00),
            new ColorItem("品红", 0xff00ff),
            new ColorItem("青色", 0x00ffff)));

    /**
     * Both entries are parsed with Byte.valueOf in sampleRateListener, so any value added here
     * must fit in a byte (-128 to 127).
     */
    private static final String[] SAMPLE_RATES = {"50","100"};

    // temporary buffer
    private boolean accSyncEnabled = false;
    /**
     * Starts at 50, which matches SAMPLE_RATES[0], the spinner's first entry. It is overwritten
     * whenever the sample-rate spinner reports a selection, and the accelerometer send reads it as
     * sample_rate.
     */
    private byte    accSampleRate = 50;
    /**
     * Holds the last background color picked in arrowBgColorSpinner. The arrow send copies it into
     * arrow_bgcolor instead of reading the spinner directly.
     */
    private int    arrowBgColor = 0;
    /**
     * Holds the last arrow color picked in arrowColorSpinner, read by the arrow send as
     * arrow_color.
     */
    private int    arrowColor = 0xffffff;

    private AdapterView.OnItemSelectedListener sampleRateListener =
            new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    // Converts the selected text back to a number: position 1 gives "100", which
                    // becomes the byte 100.
                    accSampleRate = Byte.valueOf(SAMPLE_RATES[position]);
                    LogUtil.logInfo(TAG, "accSampleRateTemp is " + accSampleRate);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            };

    private AdapterView.OnItemSelectedListener arrowBgColorListener =
            new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    // Uses the same index into colorList that ColorAdapter used to draw the row.
                    // For example, position 2 gives 0xff0000.
                    arrowBgColor = ((ColorItem)colorList.get(position)).colorValue;
                    LogUtil.logInfo(TAG, "arrowBgColorTemp is " + arrowBgColor);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            };

    private AdapterView.OnItemSelectedListener arrowColorListener =
            new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    arrowColor = ((ColorItem)colorList.get(position)).colorValue;
                    LogUtil.logInfo(TAG, "arrowColorTemp is " + arrowColor);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            };

    @Override
    protected void setActivityContentLayout() {
        // onCreate looks up main_activity_container right after super.onCreate, so this layout
        // must already be the content view by then.
        setContentView(R.layout.main_activity);
    }

    @Override
    protected void initNavBar() {
        // navBar is an inherited field. This only binds it to the bar in main_activity.
        navBar = (NavigationBarView) findViewById(R.id.navigationbar_activity_main);
    }

    /**
     * Nothing on this screen reloads on refresh.
     */
    @Override
    protected void onRefresh() {

    }

    /**
     * No work waits for the network here. Every send goes through communicatorService, and each
     * handler null-checks that service itself.
     */
    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on LogUtil output for this tag, so the logInfo calls below, including the parsed
        // model dumps, are emitted.
        LogUtil.enableTag(TAG);


        LinearLayout mainLayout = (LinearLayout) this.findViewById(R.id.main_activity_container);
        // With a null root, the attachToRoot flag has no effect and the inflated root view is
        // returned detached. That is why it is then added to the container by hand.
        View subview = LayoutInflater.from(this).inflate(R.layout.activity_managment_2, null,
                true);
        mainLayout.addView(subview);
        rulerView = (ClingRulerView) findViewById(R.id.main_activity_ruler_view);
        vocScrollView = (ScrollView)findViewById(R.id.vocScrollView);
        gogScrollView = (ScrollView)findViewById(R.id.gogScrollView);

        // If the device is neither type, both panels keep whatever visibility the layout XML gives
        // them. Both panels are still bound below either way.
        if(DisplayUtils.isGoGpsDevice()){
            gogScrollView.setVisibility(View.VISIBLE);
            vocScrollView.setVisibility(View.GONE);
        }else if(DisplayUtils.isVocDevice()){
            gogScrollView.setVisibility(View.GONE);
            vocScrollView.setVisibility(View.VISIBLE);
        }

        // Each init call must come before its matching setup call, because the setup methods
        // attach listeners to the fields that the init methods fill.
        initGogViews();
        setupGogListeners();
        initVocViews();
        setupVocListeners();

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // These are the first touch point's coordinates as reported by the MotionEvent
        // (getX/getY), despite the rawX/rawY names, and they are passed as-is to isTouchInView.
        int rawX = (int) e1.getX();
        int rawY = (int) e1.getY();

        // A fling that begins on the ruler returns false without calling super, which leaves the
        // swipe to the ruler rather than to the activity-level fling handling.
        if (isTouchInView(rawX, rawY, rulerView)) {
            return false;
        } else {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    }

    /**
     * Only looks up views and does not read values, so it can run while the VOC panel is hidden.
     */
    private void initVocViews() {
        airAqiEdit=(EditText)findViewById(R.id.airAqiEdit);
        levelAqiEdit=(EditText)findViewById(R.id.levelAqiEdit);
        airPm25Edit=(EditText)findViewById(R.id.airPm25Edit);
        levelPm25Edit=(EditText)findViewById(R.id.levelPm25Edit);
        airPm10Edit=(EditText)findViewById(R.id.airPm10Edit);
        levelPm10Edit=(EditText)findViewById(R.id.levelPm10Edit);
        airSo2Edit=(EditText)findViewById(R.id.airSo2Edit);
        levelSo2Edit  =(EditText)findViewById(R.id.levelSo2Edit);
        airNo2Edit=(EditText)findViewById(R.id.airNo2Edit);
        levelNo2Edit  =(EditText)findViewById(R.id.levelNo2Edit);
        airO3Edit = (EditText)findViewById(R.id.airO3Edit);
        levelO3Edit  =(EditText)findViewById(R.id.levelO3Edit);
        airCoEdit  =(EditText)findViewById(R.id.airCoEdit);
        levelCoEdit= (EditText)findViewById(R.id.levelCoEdit);
        latitudeEdit=(EditText)findViewById(R.id.latitudeEdit);
        longitudeEdit=(EditText)findViewById(R.id.longitudeEdit);
        airInfoSendButton = (TextView) findViewById(R.id.txtv_voc_air_info_send);
        locationSendButton = (TextView) findViewById(R.id.txtv_voc_location_info_send);
    }

    /**
     * Binds the arrow, vibration and accelerometer widgets of the GoGPS panel. setupGogListeners
     * dereferences these fields directly, so this must run first.
     */
    private void initGogViews() {
        arrowDirEdit  = (EditText) findViewById(R.id.arrow_dir_setting);
        arrowEdit2 = (EditText) findViewById(R.id.arrow_dir_setting2);
        arrowEdit3 = (EditText) findViewById(R.id.arrow_dir_setting3);
        arrowEdit4 = (EditText) findViewById(R.id.arrow_dir_setting4);
        arrowEdit5 = (EditText) findViewById(R.id.arrow_dir_setting5);
        arrowEdit6 = (EditText) findViewById(R.id.arrow_dir_setting6);
        arrowEdit7 = (EditText) findViewById(R.id.arrow_dir_setting7);
        arrowBgColorSpinner = (Spinner) findViewById(R.id.arrow_bgcolor_setting);
        arrowColorSpinner = (Spinner) findViewById(R.id.arrow_color_setting);
        shineFreqEdit = (EditText) findViewById(R.id.shine_freq_setting);
        shineIntervalEdit = (EditText) findViewById(R.id.shine_interval_setting);
        shineDuringEdit = (EditText) findViewById(R.id.shine_during_setting);
        arrowShineSwitch = (ClingSwitchButton) findViewById(R.id.shine_switch);
        arrowSendButton = (TextView) findViewById(R.id.txtv_gog_arrow_data_send);

        vibraFreqEdit = (EditText) findViewById(R.id.vibra_freq_setting);
        vibraIntervalEdit = (EditText) findViewById(R.id.vibra_interval_setting);
        vibraDuringEdit = (EditText) findViewById(R.id.vibra_during_setting);
        vibraEnableSwitch = (ClingSwitchButton) findViewById(R.id.vibra_switch);
        vibraSendButton = (TextView) findViewById(R.id.txtv_gog_vibra_data_send);

        accAutoSyncSwitch = (ClingSwitchButton) findViewById(R.id.auto_sync_switch);
        accSampleIntervalEdit = (EditText) findViewById(R.id.acc_sample_interval);
        accSampleDuringEdit = (EditText) findViewById(R.id.acc_sample_during);
        sampleRateSpinner = (Spinner) findViewById(R.id.sample_rate_setting);
        accSendButton = (TextView) findViewById(R.id.txtv_acc_data_send);
        accManualSyncText = (TextView) findViewById(R.id.txtv_set_acc_data_setting_manu_sync);
    }

    /**
     * Multiplies via the decimal string form of each float, so the product is computed exactly and
     * rounded to float only once. For example, 1.5f and 10f give 15.0. Callers then cast the
     * result to short, which truncates toward zero: -31.239 × 100 gives -3123.9, which becomes
     * -3123.
     */
    private float multiplyFloats(float v1, float v2){
        BigDecimal b1 = new BigDecimal(Float.toString(v1));
        BigDecimal b2 = new BigDecimal(Float.toString(v2));
        return (b1.multiply(b2)).floatValue();
    }

    private void setupVocListeners() {
        airInfoSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PERIPHERAL_VOC_AIRINFO airinfo = new PERIPHERAL_VOC_AIRINFO();

                // All fourteen air and level fields must be non-empty before any parsing is tried;
                // otherwise the empty-parameter toast at the end of this branch is shown and
                // nothing is sent.
                if (airAqiEdit.getText().toString() != null && airAqiEdit.getText().toString().length() > 0 &&
                        levelAqiEdit.getText().toString() != null && levelAqiEdit.getText().toString().length() > 0 &&
                        airPm25Edit.getText().toString() != null && airPm25Edit.getText().toString().length() > 0 &&
                        levelPm25Edit.getText().toString() != null && levelPm25Edit.getText().toString().length() > 0 &&
                        airPm10Edit.getText().toString() != null && airPm10Edit.getText().toString().length() > 0 &&
                        levelPm10Edit.getText().toString() != null && levelPm10Edit.getText().toString().length() > 0 &&
                        airSo2Edit.getText().toString() != null && airSo2Edit.getText().toString().length() > 0 &&
                        levelSo2Edit.getText().toString() != null && levelSo2Edit.getText().toString().length() > 0 &&
                        airNo2Edit.getText().toString() != null && airNo2Edit.getText().toString().length() > 0 &&
                        levelNo2Edit.getText().toString() != null && levelNo2Edit.getText().toString().length() > 0 &&
                        airO3Edit.getText().toString() != null && airO3Edit.getText().toString().length() > 0 &&
                        levelO3Edit.getText().toString() != null && levelO3Edit.getText().toString().length() > 0 &&
                        airCoEdit.getText().toString() != null && airCoEdit.getText().toString().length() > 0 &&
                        levelCoEdit.getText().toString() != null && levelCoEdit.getText().toString().length() > 0) {
                    // Short.valueOf and Byte.valueOf throw NumberFormatException for non-numeric
                    // or out-of-range text, such as "200" in a byte level field. It is caught
                    // below and reported with a toast.
                    try {
                    // Readings are parsed as short and levels as byte, so "40000" here, or "200"
                    // in a level field, ends in the catch block below.
                    airinfo.air_aqi = Short.valueOf(airAqiEdit.getText().toString());
                    airinfo.level_aqi = Byte.valueOf(levelAqiEdit.getText().toString());
                    airinfo.air_pm25 = Short.valueOf(airPm25Edit.getText().toString());
                    airinfo.level_pm25 = Byte.valueOf(levelPm25Edit.getText().toString());
                    airinfo.air_pm10 = Short.valueOf(airPm10Edit.getText().toString());
                    airinfo.level_pm10 = Byte.valueOf(levelPm10Edit.getText().toString());
                    airinfo.air_so2 = Short.valueOf(airSo2Edit.getText().toString());
                    airinfo.level_so2 = Byte.valueOf(levelSo2Edit.getText().toString());
                    airinfo.air_no2 = Short.valueOf(airNo2Edit.getText().toString());
                    airinfo.level_no2 = Byte.valueOf(levelNo2Edit.getText().toString());
                    airinfo.air_o3 = Short.valueOf(airO3Edit.getText().toString());
                    airinfo.level_o3 = Byte.valueOf(levelO3Edit.getText().toString());


                    // CO is the only air reading entered as a decimal: it is scaled by 10 and
                    // truncated, so "1.25" becomes 12.
                    airinfo.air_co = (short)multiplyFloats(Float.valueOf(airCoEdit.getText().toString()),10f);
                    airinfo.level_co = Byte.valueOf(levelCoEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        showToast("请检查您所设置的参数是否合规");
                        return;
                    }

                    LogUtil.logInfo(TAG, "airinfo is " + airinfo.toString());
                    // Sending needs both a live service and checkData passing. If data fails, the
                    // toast is shown whether or not the service exists. If the service is missing
                    // but the data is valid, only a log line is written.
                    if (communicatorService != null && airinfo.checkData() == true) {
                        LogUtil.logInfo(TAG, "airinfo is " + airinfo.toString());
                        // The model is stored on the service first, and then sendAirInfoDirectly
                        // is called with no arguments, so the two calls must stay in this order.
                        communicatorService.setPeripheralAirInfo(airinfo);
                        communicatorService.sendAirInfoDirectly();
                    } else if (airinfo.checkData() == false) {
                        showToast("请检查您所设置的参数是否合规");
                    } else if (communicatorService == null) {
                        LogUtil.logInfo(TAG, "mClingCommService==null");
                    }
                }else {
                    showToast("参数不能为空");
                }
            }
        });

        locationSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PERIPHERAL_VOC_LOCATIONINFO locationinfo = new PERIPHERAL_VOC_LOCATIONINFO();

                if (latitudeEdit.getText().toString() != null && latitudeEdit.getText().toString().length() > 0 &&
                        longitudeEdit.getText().toString() != null && longitudeEdit.getText().toString().length() > 0) {
                    try {
                    // Coordinates are sent as hundredths and truncated: "31.236" becomes 3123.6,
                    // which becomes 3123.
                    locationinfo.latitude = (short) multiplyFloats(Float.valueOf(latitudeEdit.getText().toString()),100f);
                    locationinfo.longitude = (short) multiplyFloats(Float.valueOf(longitudeEdit.getText().toString()),100f);
                    } catch (NumberFormatException e) {
                        showToast("请检查您所设置的参数是否合规");
                        return;
                    }

                    // Uses the same branch order as the air info handler: a checkData failure
                    // shows the toast even when the service is missing.
                    if (communicatorService != null && locationinfo.checkData() == true) {
                        LogUtil.logInfo(TAG, "locationinfo is " + locationinfo.toString());
                        communicatorService.setPeripheralLocationInfo(locationinfo);
                        communicatorService.sendLocationInfoDirectly();
                    } else if (locationinfo.checkData() == false) {
                        showToast("请检查您所设置的参数是否合规");
                    } else if (communicatorService == null) {
                        LogUtil.logInfo(TAG, "mClingCommService==null");
                    }
                }
                else {
                    showToast("参数不能为空");
                }
            }
        });
    }

    /**
     * Enabled state and background change together, so a disabled manual-sync button also shows
     * the default drawable. accSyncEnabled starts false, so the button starts disabled until an
     * accelerometer config with auto sync off is sent.
     */
    private void updateAccSyncState() {
        if (accSyncEnabled == false) {
            accManualSyncText.setBackground(getResources().getDrawable(R.drawable.device_sync_default));
            accManualSyncText.setEnabled(false);
        } else {
            accManualSyncText.setBackground(getResources().getDrawable(R.drawable.device_sync_active));
            accManualSyncText.setEnabled(true);
        }
    }

    private void setupGogListeners() {
        // Each spinner gets its own adapter instance, but both wrap the same colorList, so their
        // positions map to the same colors.
        ColorAdapter colorAdapter = new ColorAdapter(this, colorList);
        arrowBgColorSpinner.setAdapter(colorAdapter);
        arrowBgColorSpinner.setOnItemSelectedListener(arrowBgColorListener);

        ColorAdapter colorAdapter1 = new ColorAdapter(this, colorList);
        arrowColorSpinner.setAdapter(colorAdapter1);
        arrowColorSpinner.setOnItemSelectedListener(arrowColorListener);

        arrowSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PERIPHERAL_GOGPS_ARROW arrow = new PERIPHERAL_GOGPS_ARROW();

                // Only the direction and the three shine fields are required. The colors come from
                // the cached spinner fields and the shine flag comes from the switch, so none of
                // these can be empty.
                if (arrowDirEdit.getText().toString() != null && arrowDirEdit.getText().toString().length() > 0 &&
                        shineFreqEdit.getText().toString() != null && shineFreqEdit.getText().toString().length() > 0 &&
                        shineIntervalEdit.getText().toString() != null && shineIntervalEdit.getText().toString().length() > 0 &&
                        shineDuringEdit.getText().toString() != null && shineDuringEdit.getText().toString().length() > 0) {
                    try {
                    arrow.arrow_dir = Short.valueOf(arrowDirEdit.getText().toString());
                    arrow.arrow_bgcolor = arrowBgColor;
                    arrow.arrow_color = arrowColor;
                    // Any int text is accepted here, and only its low 8 bits are kept: "300"
                    // becomes 300 & 0xff = 44, and "200" becomes the byte -56.
                    arrow.shine_freq = (byte)((Integer.valueOf(shineFreqEdit.getText().toString()) & 0xff));
                    arrow.shine_interval = Integer.valueOf(shineIntervalEdit.getText().toString());
                    arrow.shine_during = Short.valueOf(shineDuringEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        showToast("请检查您所设置的参数是否合规");
                        return;
                    }
                    // The switch state is read after parsing succeeds, so a parse failure returns
                    // before the switch is consulted.
                    arrow.shine_enable = arrowShineSwitch.getSwitchState();

                    LogUtil.logInfo(TAG, "arrow info is " + arrow.toString());

                    // This arrow send is not gated by a checkData call, unlike the air, location
                    // and accelerometer sends. Whatever parsed is stored and sent.
                    if (communicatorService != null) {
                        communicatorService.setPeripheralArrowData(arrow);
                        communicatorService.sendArrowDirectly();
                    } else {
                        LogUtil.logInfo(TAG, "mClingCommService==null");
                    }
                } else {
                    showToast("参数不能为空");
                }
            }
        });

        vibraSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PERIPHERAL_GOGPS_VIBRATION vibra = new PERIPHERAL_GOGPS_VIBRATION();

                if (vibraIntervalEdit.getText().toString() != null && vibraIntervalEdit.getText().toString().length() > 0 &&
                        vibraDuringEdit.getText().toString() != null && vibraDuringEdit.getText().toString().length() > 0 &&
                        vibraFreqEdit.getText().toString() != null && vibraFreqEdit.getText().toString().length() > 0) {
                    try {
                    vibra.vibra_interval = Short.valueOf(vibraIntervalEdit.getText().toString());
                    vibra.vibra_during = Short.valueOf(vibraDuringEdit.getText().toString());
                    // The same low-byte masking as shine_freq applies: "256" becomes 0.
                    vibra.vibra_freq = (byte)((Integer.valueOf(vibraFreqEdit.getText().toString()) & 0xff));
                    } catch (NumberFormatException e) {
                        showToast("请检查您所设置的参数是否合规");
                        return;
                    }
                    vibra.vibra_enable = vibraEnableSwitch.getSwitchState();

                    if (communicatorService != null) {
                        communicatorService.setPeripheralVibraData(vibra);
                        communicatorService.sendVibraDirectly();
                    } else {
                        LogUtil.logInfo(TAG, "mClingCommService==null");
                    }
                } else {
                    showToast("参数不能为空");
                }
            }
        });

        // The adapter is given the same array that sampleRateListener indexes, which keeps the
        // positions aligned.
        sampleRateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SAMPLE_RATES);
        sampleRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sampleRateSpinner.setAdapter(sampleRateAdapter);
        sampleRateSpinner.setOnItemSelectedListener(sampleRateListener);

        // The auto-sync switch starts off here, while the manual-sync button stays disabled until
        // a config is actually sent.
        accAutoSyncSwitch.setSwitchState(false);

        accSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PERIPHERAL_GOGPS_ACCDATACONFIG accConfig = new PERIPHERAL_GOGPS_ACCDATACONFIG();

                if (accSampleIntervalEdit.getText().toString() != null && accSampleIntervalEdit.getText().toString().length() > 0 &&
                        accSampleDuringEdit.getText().toString() != null && accSampleDuringEdit.getText().toString().length() > 0) {
                    // all unit is in minutes
                    try {
                    // The fields are entered in minutes and multiplied by 60 in int arithmetic
                    // before the cast: "5" becomes 300. Short.valueOf rejects any text outside the
                    // short range before the multiplication.
                    accConfig.sample_interval = (short)(Short.valueOf(accSampleIntervalEdit.getText().toString()).shortValue() * 60);
                    accConfig.sample_during = (short)(Short.valueOf(accSampleDuringEdit.getText().toString()).shortValue() * 60);
                    } catch (NumberFormatException e) {
                        showToast("请检查您所设置的参数是否合规");
                        return;
                    }
                    // The sample rate is taken from the cached spinner value, 50 until the spinner
                    // reports another choice, not read from the spinner here.
                    accConfig.sample_rate = accSampleRate;
                    accConfig.autosync_enable = accAutoSyncSwitch.getSwitchState();

                    if (communicatorService != null && accConfig.checkData() == true) {
                        // manual sync is only enabled when auto sync is off
                        accSyncEnabled = accConfig.autosync_enable == false ? true : false;
                        updateAccSyncState();

                        communicatorService.setPeripheralAccDataConfig(accConfig);
                        communicatorService.sendAccDataConfigDirectly();
                    } else if (accConfig.checkData() == false) {
                        showToast("请检查您所设置的参数是否合规");
                    } else if (communicatorService == null) {
                        LogUtil.logInfo(TAG, "mClingCommService==null");
                    }
                } else {
                    showToast("参数不能为空");
                }
            }
        });

        // Applies the initial false state to the manual-sync button after its fields are bound.
        updateAccSyncState();

        accManualSyncText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logInfo(TAG, "TxtvSetAccDataSettingManuSync clicked");

                if (communicatorService != null) {
                    // Clicks reach this only while the button is enabled. It asks the service to
                    // load device data and does not build any model itself.
                    communicatorService.loadDeviceData();
                } else {
                    LogUtil.logInfo(TAG, "mClingCommService==null");
                }
            }
        });
    }

    /**
     * Plain holder pairing a display name with a 24-bit RGB value, the type that the colorList
     * casts assume.
     */
    private class ColorItem {
        public String colorName;
        public int    colorValue;
        public ColorItem(String colorName, int colorValue) {
            this.colorName = colorName;
            this.colorValue = colorValue;
        }
    }

    /**
     * Supplies the color rows for both color spinners. It reports item ids as their positions, so
     * the selection listeners can index colorList with the position they receive.
     */
    private class ColorAdapter extends BaseAdapter {
        public Context context;
        public List colorItems;
        public ColorAdapter(Context context, List colorItems) {
            this.colorItems = colorItems;
            this.context = context;
        }

        @Override
        public int getCount() {
            return colorItems.size();
        }

        @Override
        public Object getItem(int position) {
            return colorItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused. Because
            // BaseAdapter's drop-down view defaults to getView, this same row also appears in the
            // drop-down list.
            View view = LayoutInflater.from(context).inflate(R.layout.item_color_spinner, null);

            if (view != null) {

                TextView textView = (TextView) view.findViewById(R.id.color_text);
                View colorView = view.findViewById(R.id.color_view);
                // Reads the entry from the activity's colorList, which is the same list that both
                // callers passed in as colorItems.
                textView.setText(((ColorItem)colorList.get(position)).colorName);
                // OR-ing in 0xff000000 adds full alpha, since the stored values have none:
                // 0x00ff00 becomes 0xff00ff00, an opaque color. Without it, every swatch would be
                // fully transparent.
                colorView.setBackgroundColor(0xff000000 | ((ColorItem)colorList.get(position)).colorValue);
            }

            return view;
        }
    }

}
