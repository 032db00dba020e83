/*
 * Lets the user enter a minimum and a maximum amount for one medicine and reports them to a
 * listener on confirm. Callers set the listener and medicine id, then call setRange to prefill the
 * fields. Both fields share one input filter that caps values at two decimals. On confirm the
 * keyboard is hidden and the fields are parsed into minNum and maxNum. The pair goes to the
 * listener only when min does not exceed max; otherwise a toast is shown, and the dialog dismisses
 * in either case.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.util.LogUtil;

import com.tortavia.cling.R;

public class MedicineNumberDialog extends Dialog {

    private NumberUpdateListener listener;
    private int medicineId;
    private Context context;
    /**
     * Hold the range from the last setRange call or confirm. A field left empty on confirm keeps
     * its earlier value instead of becoming zero.
     */
    private float minNum = 0, maxNum = 0;

    private EditText minEdit, maxEdit;
    private TextView confirmView;

    public MedicineNumberDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LogUtil.enableTag("MedicineEditNumberDialo");
        Window window = getWindow();
        window.requestFeature(1);
        setContentView(R.layout.dialog_medicine_number);
        // The 180-pixel top padding, combined with TOP gravity, places the dialog that far below
        // the top of the screen.
        window.getDecorView().setPadding(0, 180, 0, 0);
        // set window display.
        android.view.WindowManager.LayoutParams mParams = window.getAttributes();
        mParams.windowAnimations = 2131886333;
        mParams.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        mParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        mParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        window.setAttributes(mParams);
        minEdit = (EditText) findViewById(R.id.min_edit);
        maxEdit = (EditText) findViewById(R.id.max_edit);
        confirmView = (TextView) findViewById(R.id.confirm_view);
        // inputs.
        InputFilter textFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(".") && dest.toString().length() == 0) {
                    return "0.";
                }

                if (dest.toString().contains(".")) {
                    int index = dest.toString().indexOf(".");
                    String sub = dest.toString().substring(index);
                    if (sub.length() == 3) {
                        return "";
                    }
                }
                return null;
            }
        };

        minEdit.setFilters(new InputFilter[]{textFilter});
        maxEdit.setFilters(new InputFilter[]{textFilter});
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(confirmView.getWindowToken(), 0);
                }
                if (!TextUtils.isEmpty(minEdit.getText())) {
                    minNum = Float.parseFloat(minEdit.getText().toString());
                }

                if (!TextUtils.isEmpty(maxEdit.getText())) {
                    maxNum = Float.parseFloat(maxEdit.getText().toString());
                }

                // Equal values pass. For example, min 2 and max 2 are sent to the listener, while
                // min 3 and max 2 show the toast and send nothing.
                if (minNum > maxNum) {
                    Toast.makeText(context, R.string.medicine_num_rang_toast, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    listener.updateMedicineNum(medicineId, minNum, maxNum);
                }

                // Reached on both branches, so a rejected range also closes the dialog, and the
                // user must reopen it to try again.
                dismiss();
            }
        });
    }

    public void setListener(NumberUpdateListener listener) {
        this.listener = listener;
    }

    public void setMedicineId(int medicineId) {
        this.medicineId = medicineId;
    }

    /**
     * Clears focus first, then stores the range and fills the fields. A value of zero or less
     * shows as an empty field. For example, setRange(0, 2.5f) leaves min blank and shows "2.5" for
     * max, while minNum stays 0.
     */
    public void setRange(float min, float max) {
        minEdit.clearFocus();
        maxEdit.clearFocus();
        this.minNum = min;
        this.maxNum = max;
        if (min > 0) {
            minEdit.setText(String.valueOf(min));
        } else {
            minEdit.setText("");
        }

        if (max > 0) {
            maxEdit.setText(String.valueOf(max));
        } else {
            maxEdit.setText("");
        }
    }

    /**
     * Receives the id given to setMedicineId together with the confirmed range.
     */
    public interface NumberUpdateListener {
        void updateMedicineNum(int medicineId, float min, float max);
    }
}
