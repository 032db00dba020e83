/*
 * Renders one medicine entry of a reminder: name, dose, remaining count, photo, low-stock icon,
 * prescription text and manufacturer. initViews inflates the layout once and records the count
 * text's original colour. bindItem looks the pill up by id for the current user, switches colours
 * and visibility between the selected and unselected looks, and loads the photo with Glide through
 * a circular crop. The pharmacy name is fetched separately by the pill's pharmacy id, and an empty
 * string is shown when no pharmacy is found.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.CircleCropTransform;
import app.gps.db.MedicineInfoDao;
import app.gps.db.MedicinePharmacyTable;
import app.model2.HealthCareModel;
import app.model2.PillInfo;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;

import java.io.File;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Glide;

public class MedecineRemindItemView extends ClingBaseView
{
    private View itemRoot = null;
    private ImageView lowStockIcon = null;
    private ImageView photoImage = null;
    private TextView titleText = null;
    private TextView countText = null;
    /**
     * Lets bindItem restore the layout's own colour after a low-stock orange from an earlier
     * binding.
     */
    private int countDefaultColor;
    private TextView unitText = null;
    private TextView doseText = null;
    private TextView medicineNameText;
    private TextView manufacturerText;
    private final static String TAG = MedecineRemindItemView.class.getSimpleName();

    public MedecineRemindItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context)
    {
        LogUtil.enableTag(TAG);
        this.itemRoot = LayoutInflater.from(context).inflate(R.layout.medicine_list_item_view, null);
        addView(this.itemRoot);

        this.photoImage = (ImageView) this.itemRoot.findViewById(R.id.medicine_list_item_photo_imageview);

        this.titleText = (TextView) this.itemRoot.findViewById(R.id.medicine_list_item_name_textview);

        this.countText = (TextView) this.itemRoot.findViewById(R.id.medicine_list_item_count_textview);
        // Must run before any binding changes the colour; otherwise the orange warning colour
        // would be saved as the default.
        this.countDefaultColor = this.countText.getCurrentTextColor();
        this.unitText = (TextView) this.itemRoot.findViewById(R.id.medicine_list_item_unit_textview);
        this.doseText = (TextView) this.itemRoot.findViewById(R.id.medicine_list_item_dose_textview);
        this.lowStockIcon = (ImageView) this.itemRoot.findViewById(R.id.medicine_list_item_lowstock_imageview);
        this.medicineNameText = (TextView) this.itemRoot.findViewById(R.id.medicine_list_medicinename_textview);
        this.manufacturerText = (TextView) this.itemRoot.findViewById(R.id.medicine_list_manufacturer_textview);
    }

    public void bindItem(int pillInfoId, boolean selected)
    {
        int userId = DeviceState.getInstance().getUserId();

        // The record is used below without a null check, so the id must exist for the current
        // user.
        PillInfo pillInfo = MedicineInfoDao.getInstance().findByIdAndUserId(pillInfoId, userId);

        if(selected)
        {
            this.itemRoot.setBackgroundColor(getResources().getColor(R.color.clingwhite_text_color));
            this.countText.setVisibility(VISIBLE);
            this.unitText.setVisibility(VISIBLE);
            this.titleText.setTextColor(getResources().getColor(R.color.clingselect_text_color));
            this.doseText.setTextColor(getResources().getColor(R.color.cling_default_text_color));
        }
        else
        {
            this.itemRoot.setBackgroundColor(getResources().getColor(R.color.midclingsubmain_text_color));
            // Unselected items remove the count with GONE but only hide the unit with INVISIBLE,
            // so the unit still takes its space in the layout.
            this.countText.setVisibility(GONE);
            this.unitText.setVisibility(INVISIBLE);
            this.titleText.setTextColor(getResources().getColor(R.color.clingsubmain_text_color));
            this.doseText.setTextColor(getResources().getColor(R.color.clingsubmain_text_color));
        }


        this.titleText.setText(pillInfo.getName());
        this.doseText.setText("x " + ClingCommonUtil.formatFloatTrim(pillInfo.getTimes()));
        this.countText.setText(ClingCommonUtil.formatFloatTrim(pillInfo.getRemainNumber()));

        // The count turns orange when the remaining stock covers at most two doses. With times 1.5
        // the threshold is 3.0, so a remaining 3 is orange and 3.5 keeps the default colour.
        if(pillInfo.getRemainNumber() <= (pillInfo.getTimes() * 2.0f))
        {
            this.countText.setTextColor(getResources().getColor(R.color.clingorange_text_color));
        }
        else
        {
            this.countText.setTextColor(this.countDefaultColor);
        }

        // An "http" prefix is parsed as a web URI; anything else is treated as a local file path.
        // Both branches build the same request and differ only in the Uri.
        String s = pillInfo.getUrl();

        // When a URL is present, Glide shows the default pill image as a placeholder while
        // loading; an empty or null URL sets that image directly without a request.
        if(!TextUtils.isEmpty(s))
        {
            LogUtil.logInfo(TAG, "item imagePath : " + pillInfo.getUrl());
            RequestBuilder requestBuilder;
            if(pillInfo.getUrl().startsWith("http"))
            {
                Uri uri = Uri.parse(pillInfo.getUrl());
                requestBuilder = Glide.with(context).load(uri).placeholder(R.drawable.pill_default_image).transform(new CircleCropTransform(context));
            }
            else
            {
                Uri uri = Uri.fromFile(new File(pillInfo.getUrl()));
                requestBuilder = Glide.with(context).load(uri).placeholder(R.drawable.pill_default_image).transform(new CircleCropTransform(context));
            }

            requestBuilder.into(photoImage);
        }
        else
        {
            photoImage.setImageResource(R.drawable.pill_default_image);
        }

        // The low-stock icon appears only at zero or below, while the orange count warning starts
        // earlier, at two doses.
        if(pillInfo.getRemainNumber() > 0)
            lowStockIcon.setVisibility(GONE);
        else
            lowStockIcon.setVisibility(VISIBLE);

        medicineNameText.setText(pillInfo.getPrescription());

        HealthCareModel pmodel = MedicinePharmacyTable.getInstance().getById(pillInfo.getPhid());
        if(pmodel != null)
        {
            manufacturerText.setText(pmodel.getName());
        }
        else
        {
            manufacturerText.setText("");
        }
    }
}
