/*
 * Shows a full-width bottom sheet with three buttons whose clicks all go to one listener supplied
 * by the caller. The dialog attaches no behavior of its own to the buttons. The caller tells them
 * apart by view id and decides when to dismiss.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import app.util.LogUtil;

import com.tortavia.cling.R;

/**
 * Dialog for take photo or choose photo.
 */
public class TakeOrChoosePhotoDialog extends Dialog {

    private Button takePhotoButton;
    private Button choosePhotoButton;
    private Button cancelButton;

    public TakeOrChoosePhotoDialog(Context context) {
        super(context);
        initViews();
    }

    /**
     * Runs from the constructor, so the button fields exist before setButtonsClickListener can be
     * called. The feature request comes before setContentView, as Android requires.
     */
    private void initViews() {
        LogUtil.enableTag("TakeOrChoosePhotoDialog");
        Window window = getWindow();
        window.requestFeature(1);
        setContentView(R.layout.dialog_take_or_choose_photo);
        window.getDecorView().setPadding(0, 0, 0, 0);
        // set window display.
        android.view.WindowManager.LayoutParams mParams = window.getAttributes();
        mParams.windowAnimations = 2131886333;
        mParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mParams.gravity = Gravity.BOTTOM;
        window.setAttributes(mParams);

        takePhotoButton = (Button) findViewById(R.id.take_photo_button);
        choosePhotoButton = (Button) findViewById(R.id.choose_photo_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
    }

    /**
     * Because one listener is shared, a second call replaces the listener on all three buttons.
     */
    public void setButtonsClickListener(View.OnClickListener clickListener) {
        takePhotoButton.setOnClickListener(clickListener);
        choosePhotoButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }
}
