/*
 * Lets the user pick a walk time and a run time in minutes, each shown as a label from one string
 * array, and saves both to shared preferences. Tapping a row sets selectedIndex, blurs the screen
 * behind a mask and opens a wheel picker preset to that row's current label. Confirming maps the
 * wheel position back to minutes in selectedWalkTime or selectedRunTime. The saved* fields keep
 * the values loaded in onCreate so hasChanged can tell whether the back key needs a save prompt,
 * while the nav bar's right text saves both values without asking.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.WheelView;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.cling.util.blur.RenderScriptBlur;

import app.util2.ItemSourceImpl;
import app.util2.ClingCommonUtil;

public class SettingBubbleActivity extends ClingNavigationActivity {

    private static final String TAG = "SettingBubbleActivity";
    /**
     * Values read from preferences in onCreate and never changed afterwards; compared against the
     * selected* pair to detect unsaved edits.
     */
    private int savedWalkTime;
    private int savedRunTime;
    /**
     * Working copies changed by the picker and written to preferences on save.
     */
    private int selectedWalkTime;
    private int selectedRunTime;

    /**
     * 0 means the walk row and 1 the run row; it decides which selected* value seeds the picker
     * and which one receives the result.
     */
    private int selectedIndex = 0;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id_walk_layout:
                    selectedIndex = 0;
                    break;
                case R.id.id_run_layout:
                    selectedIndex = 1;
                    break;
                // Any other view id returns without opening the picker.
                default:
                    return;
            }
            showPickerDialog(selectedIndex, v);
        }
    };

    /**
     * Converts minutes to a label by position in the array, taking entry i to stand for 5*(i+1)
     * minutes.
     */
    private String getLabelForValue(int value) {
        String[] array = getResources().getStringArray(R.array.bubble_setting_time_array);
        // Values outside 5..30 fall back to the first entry
        int index = 0;
        if (value >= 5 && value <= 30) {
            // Integer division rounds down, so 15 gives index 2 and 17 also gives index 2.
            index = (value / 5) - 1;
        }

        return array[index];
    }

    /**
     * index names the row the OK button updates, and anchor is the tapped TextView whose text is
     * replaced with the picked label.
     */
    private void showPickerDialog(int index, final View anchor) {
        // The mask is captured and shown before the dialog opens, so the blurred snapshot holds
        // the activity without the dialog.
        setMaskVisible(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.dialog_picker_layout, null);
        final AlertDialog dialog = builder.create();
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.id_related_title_label);
        TextView tvOK = (TextView) dialogView.findViewById(R.id.id_done_label);
        TextView tvCancel = (TextView) dialogView.findViewById(R.id.id_cancel_label);
        tvTitle.setText(getString(R.string.setting_bubble_title));

        final WheelView wheel = (WheelView) dialogView.findViewById(R.id.id_related_wheel);
        // The wheel starts on the label that matches the current value of the row chosen by
        // selectedIndex.
        setupWheel(wheel, // The picker UI component to configure
                getResources().getStringArray(R.array.bubble_setting_time_array), // The array of content strings
                getCurrentSelectedLabel()); // which option to select by default

        /**********Set the dialog button behavior*************/
        tvOK.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Updates the tapped row's text and the matching selected* value only; nothing is
                // written to preferences until a save.
                applyWheelSelection(index, (TextView) anchor, wheel);
                dialog.dismiss();

                //Hide the blurred mask again
                setMaskVisible(false);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();

                //Hide the blurred mask again
                setMaskVisible(false);
            }
        });


        dialog.setView(dialogView, 0, 0, 0, 0);
        // Not cancelable, so the mask is hidden only through the two buttons, which both call
        // setMaskVisible(false).
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns null for an index other than 0 or 1; setupWheel then finds no match and starts at
     * the first item.
     */
    private String getCurrentSelectedLabel() {
        int value = 0;
        switch (selectedIndex) {
            case 0:
                value = this.selectedWalkTime;
                break;
            case 1:
                value = this.selectedRunTime;
                break;
            default:
                return null;
        }
        return getLabelForValue(value);
    }

    /**
     * Configures the wheel picker
     *
     * @param wheel        Reference to the WheelView UI component
     * @param arrayContent String array of contents for the item selection
     * @param currentValue Item text to select initially
     */
    private void setupWheel(WheelView wheel, String[] arrayContent, String currentValue)
    {
        if (wheel == null)
        {
            // Logs and leaves the wheel unconfigured when the dialog layout has no such view.
            LogUtil.logInfo(TAG, "Wheel==null");
            return;
        }

        // Stays 0 when no entry equals currentValue, so the first item is shown.
        int nItemCurrent = 0;
        int nItemCount = arrayContent.length;

        wheel.setAdapter(new ItemSourceImpl(arrayContent));

        LogUtil.logInfo(TAG, "ItemCount is " + nItemCount);
        for (int i = 0; i < arrayContent.length; i++)
        {
            if (arrayContent[i].equals(currentValue))
            {
                nItemCurrent = i;
                LogUtil.logInfo(TAG, "nItemCurrent is " + nItemCurrent);

                LogUtil.logInfo(TAG, "arrstrContent[i] is " + arrayContent[i]);

                break;
            }
        }
        wheel.setCurrentItem(nItemCurrent);

        // A wheel with two or fewer items does not wrap around; longer lists do.
        if (nItemCount <= 2)
        {
            wheel.setCyclic(false);
        }
        else
        {
            wheel.setCyclic(true);
        }

        wheel.setTextsize(DisplayUtils.scaleTextSize(18.0f));
        wheel.setvalueTextsize(DisplayUtils.scaleTextSize(18.0f));
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
    }

    /**
     * True when either picked value differs from the one loaded in onCreate.
     */
    private boolean hasChanged() {
        return selectedWalkTime != savedWalkTime || selectedRunTime != savedRunTime;
    }

    private void setMaskVisible(boolean visible) {
        ImageView maskview = (ImageView) findViewById(R.id.id_mask_imageview);

        int visibility = View.GONE;
        if (visible) {

            // Takes a snapshot of the window and blurs it with radius 25 to use as the mask image.
            Bitmap bitmap = ClingCommonUtil.captureWindowBitmap(this);
            Bitmap bluredBitmap = RenderScriptBlur.blurBitmap(this, bitmap, 25);
            maskview.setImageBitmap(bluredBitmap);
            visibility = View.VISIBLE;
        }
        maskview.setVisibility(visibility);
    }

    /**
     * Maps the wheel position back to minutes, the inverse of getLabelForValue: item 3 gives 5*3+5
     * = 20. The modulo keeps the position inside 0..count-1 before the mapping, so a position
     * equal to count maps back to 5.
     */
    private void applyWheelSelection(int index, TextView anchor, WheelView wheel) {
        int nItemCount = 0;
        anchor.setText(wheel.getCurrentItemValue());
        switch (index) {
            case 0:
                nItemCount = getResources().getStringArray(R.array.bubble_setting_time_array).length;
                this.selectedWalkTime = 5 * (wheel.getCurrentItem() % nItemCount) + 5;
                break;
            case 1:
                nItemCount = getResources().getStringArray(R.array.bubble_setting_time_array).length;
                this.selectedRunTime = 5 * (wheel.getCurrentItem() % nItemCount) + 5;
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleBackKey() {
        // Prompts only when an edit was made; otherwise leaves at once.
        if (hasChanged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = layoutInflater.inflate(R.layout.dialog_alert_layout, null);
            final AlertDialog dialog = builder.create();
            dialog.setView(dialogView, 0, 0, 0, 0);
            dialog.setCancelable(false);
            dialog.show();
            TextView tvOK = (TextView) dialogView.findViewById(R.id.id_btn_right_label);
            TextView tvCancel = (TextView) dialogView.findViewById(R.id.id_btn_left_label);

            /**********Set the dialog button behavior*************/
            tvOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    // The right button saves both values before leaving, while the left button
                    // leaves without saving.
                    ClingSharedPreferenceUtil.getInstance().setBubbleSetWalkTime(selectedWalkTime);
                    ClingSharedPreferenceUtil.getInstance().setBubbleSetRunTime(selectedRunTime);
                    cancelAndExit();
                }
            });
            tvCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    cancelAndExit();
                }
            });
        } else {
            cancelAndExit();
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_setting_bubble);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) this.findViewById(R.id.id_nav_bar);
    }

    @Override
    protected void onNavText2Clicked() {
        // Saves both values unconditionally, even when hasChanged is false.
        ClingSharedPreferenceUtil.getInstance().setBubbleSetWalkTime(selectedWalkTime);
        ClingSharedPreferenceUtil.getInstance().setBubbleSetRunTime(selectedRunTime);
        cancelAndExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        navBar.setNavTitle(R.string.setting_bubble_label);
        navBar.setNavRightTextVisible(true);
        navBar.setNavRightText(R.string.common_save_label);
        navBar.setNavRightClickable(true);
        navBar.setNavRightTextColor(getResources().getColor(R.color.cling_green));

        final TextView tvWalkTime = (TextView) findViewById(R.id.id_walk_layout);
        final TextView tvRunTime = (TextView) findViewById(R.id.id_run_layout);

        // Saved and selected start equal, so hasChanged is false until the picker changes a value.
        savedWalkTime = ClingSharedPreferenceUtil.getInstance().getBubbleSetWalkTime();
        selectedWalkTime = savedWalkTime;
        tvWalkTime.setText(getLabelForValue(savedWalkTime));

        savedRunTime = ClingSharedPreferenceUtil.getInstance().getBubbleSetRunTime();
        selectedRunTime = savedRunTime;
        tvRunTime.setText(getLabelForValue(savedRunTime));

        // Both rows share one listener that tells them apart by view id.
        tvWalkTime.setOnClickListener(itemClickListener);
        tvRunTime.setOnClickListener(itemClickListener);
    }
}
