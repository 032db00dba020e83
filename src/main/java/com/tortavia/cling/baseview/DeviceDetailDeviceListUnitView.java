/*
 * A single device row: the constructor inflates layout_device_unit, adds it as a child and caches
 * its subviews through getViews. updateStatus then fills those subviews from a device type code, a
 * name and an online flag. It therefore relies on the constructor having run getViews first.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.LogUtil;

import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;

public class DeviceDetailDeviceListUnitView extends ClingBaseView {

    private  static final String TAG = DeviceDetailDeviceListUnitView.class.getSimpleName();
    protected Context context;
    protected AttributeSet attrs;
    private View contentView = null;
    private ImageView statusIcon = null;
    private ImageView typeIcon = null;
    private TextView typeLabel = null;
    private TextView infoText = null;
    private ImageView connectionIcon = null;
    private TextView statusText = null;
    private String deviceType = null;
    private String deviceNum = null;



    public void updateStatus(int type, String nameString, boolean online) {
        // Type 0x10 always shows the success connection icon and hides the status text. Every
        // other type shows bonded or unbonded text and a connection icon that follows the online
        // flag.
        if(type == 0x10){
            statusIcon.setImageResource(online ? R.drawable.status_on : R.drawable.status_off);
            connectionIcon.setImageResource(R.drawable.connection_success);
            statusText.setVisibility(GONE);
        }
        else{
            statusIcon.setImageResource(online ? R.drawable.clingmini_bonded : R.drawable.status_off);
            connectionIcon.setImageResource(online ? R.drawable.clingmini_connected : R.drawable.clingmini_disconnected);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(online ? R.string.clingmini_bonded :  R.string.clingmini_unbonded);
        }

        // Lookups that return 0 or less leave the current icon and label unchanged, so a row
        // reused with an unknown type keeps its old values.
        if(ClingCommonUtil.getIconByIndexR(type) > 0)typeIcon.setImageResource(ClingCommonUtil.getIconByIndexR(type));
        if(ClingCommonUtil.getStringIdByIndex(type) > 0)typeLabel.setText(this.getResources().getString( ClingCommonUtil.getStringIdByIndex(type)));
        // nameString must not be null. It is upper-cased using the default locale.
        infoText.setText(nameString.toUpperCase());
    }


    public DeviceDetailDeviceListUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        LogUtil.enableTag(TAG);
        // With a null root, the layout's own root layout params are ignored, and the attach flag
        // has no effect. The view is added explicitly on the next line.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_device_unit, null, true);
        addView(contentView);

        getViews();
    }

    private void getViews(){
        statusIcon = (ImageView)contentView.findViewById(R.id.status_icon);
        typeIcon = (ImageView)contentView.findViewById(R.id.type_icon);
        typeLabel = (TextView)contentView.findViewById(R.id.tv_cling_title);
        infoText = (TextView)contentView.findViewById(R.id.tv_cling_info);
        connectionIcon  = (ImageView)contentView.findViewById(R.id.connection_icon);
        statusText = (TextView)contentView.findViewById(R.id.status_text);
    }

    public String getDeviceNum(){
        return deviceNum;
    }

    public String getDeviceType(){
        return deviceType;
    }
}
