/*
 * Hosts a single-item wheel and a date wheel in one full-width dialog. Callers fill the item wheel
 * with setItems, attach the two listeners, and call showWheelPicker or showDatePicker to choose
 * which wheel the user sees. Each show method hides the other wheel with INVISIBLE rather than
 * GONE, so the hidden wheel keeps its layout space and the dialog height stays the same when
 * switching.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import app.util.LogUtil;

import com.aigestudio.wheelpicker.WheelPicker;
import com.aigestudio.wheelpicker.widgets.WheelDatePicker;
import com.tortavia.cling.R;

import java.util.List;

/**
 * Union of WheelPicker and WheelDatePicker
 */
public class MedInfoPickerDialog extends Dialog {

    private WheelPicker wheelPicker;
    private WheelDatePicker datePicker;

    public MedInfoPickerDialog(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Runs once from the constructor, so both wheel fields are set before any public method can
     * use them. The window feature is requested before setContentView because Android rejects
     * feature requests once content has been set.
     */
    private void initViews(Context context) {
        LogUtil.enableTag("EditMedInfoDialog");
        Window window = getWindow();
        window.requestFeature(1);
        setContentView(R.layout.dialog_med_info_picker);
        // Zero decor padding lets the MATCH_PARENT width below reach both edges of the screen.
        window.getDecorView().setPadding(0, 0, 0, 0);
        // set window display.
        android.view.WindowManager.LayoutParams mParams = window.getAttributes();
        mParams.windowAnimations = 2131886333;
        mParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        mParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        mParams.gravity = Gravity.CENTER;
        window.setAttributes(mParams);
        wheelPicker = (WheelPicker) findViewById(R.id.wheelPicker);
        wheelPicker.setItemTextSize(55);
        // Only the date wheel gets curved rendering and explicit colors; apart from text size, the
        // item wheel keeps whatever its layout or the library sets.
        datePicker = (WheelDatePicker) findViewById(R.id.datePicker);
        datePicker.setCurved(true);
        datePicker.setItemTextSize(55);
        datePicker.setItemTextColor(context.getResources().getColor(R.color.white));
        datePicker.setSelectedItemTextColor(context.getResources().getColor(R.color.wheel_selected_text));
    }

    /**
     * Replaces the item wheel's data only; the date wheel is not touched.
     */
    public void setItems(List items) {
        wheelPicker.setData(items);
    }

    public void setItemSelectedListener(WheelPicker.OnItemSelectedListener listener) {
        wheelPicker.setOnItemSelectedListener(listener);
    }

    public void setDateSelectedListener(WheelDatePicker.OnDateSelectedListener listener) {
        datePicker.setOnDateSelectedListener(listener);
    }

    public void showWheelPicker() {
        wheelPicker.setVisibility(View.VISIBLE);
        datePicker.setVisibility(View.INVISIBLE);
    }

    public void showDatePicker() {
        wheelPicker.setVisibility(View.INVISIBLE);
        datePicker.setVisibility(View.VISIBLE);
    }
}
