/*
 * Adds an unsaved-changes guard and two custom dialogs to the sign-in activity. While
 * setContentChanged(true) is in effect, the back key shows a save-or-exit dialog instead of
 * leaving; either button runs a hook, dismisses the dialog and calls cancelAndExit. showTipsDialog
 * and showChoiceDialog each inflate a layout, fill it from resource ids or strings, and show a
 * non-cancelable dialog stored in tipsDialog, which the default button listeners dismiss. Because
 * that field is shared, a later dialog replaces the one those listeners act on.
 */
package com.tortavia.cling.util.baseactivity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.ClingSignInActivity;

public abstract class ClingTipsBaseActivity extends ClingSignInActivity {

  /**
   * Starts false, so back leaves at once until a subclass marks its content as edited.
   */
  private boolean contentChanged = false;

  private AlertDialog tipsDialog;


  private View.OnClickListener positiveClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The hook runs before the dialog closes and before the toast, so a subclass saves while the
      // screen is still open; cancelAndExit is then called in every case.
      onTipsPositive();
      tipsDialog.dismiss();
      showToast(R.string.dialog_data_save);
      cancelAndExit();
    }
  };
  private View.OnClickListener negativeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onTipsNegative();
      tipsDialog.dismiss();
      cancelAndExit();
    }
  };

  private void showDefaultTipsDialog() {
    showTipsDialog(R.drawable.form_common_warnning_sigh, R.string.dialog_title_exit_edit, R.string.dialog_messege_exit_edit,
                   R.string.dialog_save, R.string.dialog_exit, null, positiveClickListener, negativeClickListener);
  }

  @Override
  protected void handleBackKey() {
    if (isContentChanged()) {
      showDefaultTipsDialog();
    } else {
      super.handleBackKey();
    }
  }

  protected void setContentChanged(boolean isContentChanged) {
    this.contentChanged = isContentChanged;
  }

  public boolean isContentChanged() {
    return contentChanged;
  }


  protected void onTipsPositive() {

  }

  protected void onTipsNegative() {

  }

  /**
   * Any id of zero or less means leave that part out: the image is hidden, and the title, message
   * and positive text keep the layout's text. With negativeId 0 the cancel button and divider are
   * hidden and the ok button is stretched to full width. For example, showTipsDialog(0, t, d, ok,
   * 0, null, l, null) gives a single-button dialog with no image. A non-null tag is stored on the
   * ok button so its listener can read it from the clicked view.
   */
  protected AlertDialog showTipsDialog(int picId, int title, int description, int positiveId, int negativeId,
                                       Object tag, final View.OnClickListener positiveListener,
                                       final View.OnClickListener negativeListener) {
    LayoutInflater mflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View view = mflater.inflate(R.layout.dialog_soecial_layout, null);

    TextView positiveClickView = view.findViewById(R.id.btn_ok);
    TextView negativeClickView = view.findViewById(R.id.btn_cancel);
    View divider = view.findViewById(R.id.view_divider);
    positiveClickView.setOnClickListener(positiveListener);
    negativeClickView.setOnClickListener(negativeListener);
    ImageView exitImg = view.findViewById(R.id.img_exit_edit);
    if (picId > 0) {
      exitImg.setVisibility(View.VISIBLE);
      exitImg.setImageResource(picId);
    } else {
      exitImg.setVisibility(View.GONE);
    }

    if (title > 0) {
      TextView titleView = ((TextView) view.findViewById(R.id.text_exit_edit));
      titleView.setText(title);
    }

    if (description > 0) {
      TextView messageView = ((TextView) view.findViewById(R.id.text_cancel_chnage));
      messageView.setText(description);
    }
    if (positiveId > 0) {
      positiveClickView.setText(positiveId);
    }

    if (tag != null) {
      positiveClickView.setTag(tag);
    }

    if (negativeId > 0) {
      negativeClickView.setText(negativeId);
    } else {
      negativeClickView.setVisibility(View.GONE);
      divider.setVisibility(View.GONE);
      ViewGroup.LayoutParams layoutParams = positiveClickView.getLayoutParams();
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      positiveClickView.setLayoutParams(layoutParams);
    }

    // Not cancelable, so back or an outside touch does not close it; the button listeners have to
    // dismiss it, as the default ones do through tipsDialog.
    tipsDialog = new AlertDialog.Builder(this, 3).create();
    tipsDialog.setView(view, 0, 0, 0, 0);
    tipsDialog.setCancelable(false);
    tipsDialog.show();
    return tipsDialog;
  }


  /**
   * Shows up to four options with ok and cancel. choice1 is always visible and starts highlighted;
   * the noChoice flags hide options two to four. Option texts come from choices in order. Any
   * position past its length, or all of them when choices is null, gets empty text, so {"A","B"}
   * leaves options three and four blank but still visible unless hidden. A non-null tag goes on
   * both ok and cancel.
   */
  protected AlertDialog showChoiceDialog(int picId, int title, int description, boolean noChoice2, boolean noChoice3,
                                         boolean noChoice4, String choices[], Object tag,
                                         final View.OnClickListener choiceListener,
                                         final View.OnClickListener positiveListener,
                                         final View.OnClickListener negativeListener) {
    View mview = LayoutInflater.from(this).inflate(R.layout.dialog_choice_layout, null);
    TextView positiveClickView = mview.findViewById(R.id.choice_ok);
    TextView negativeClickView = mview.findViewById(R.id.choice_cancel);
    positiveClickView.setOnClickListener(positiveListener);
    negativeClickView.setOnClickListener(negativeListener);

    final TextView choice2 = mview.findViewById(R.id.text_option2);

    final TextView choice3 = mview.findViewById(R.id.text_option3);
    final TextView choice1 = mview.findViewById(R.id.text_option1);

    final TextView choice4 = mview.findViewById(R.id.text_option4);

    if (noChoice2) {
      choice2.setVisibility(View.GONE);
    }
    if (noChoice3) {
      choice3.setVisibility(View.GONE);
    }

    if (noChoice4) {
      choice4.setVisibility(View.GONE);
    }

    choice1.setBackground(getResources().getDrawable(R.drawable.dialog_choice_shape));
    // Highlighting only happens when choiceListener is given; otherwise taps on options change
    // nothing. The tapped view gets its zero-based index as its tag and the highlight colors, and
    // the other three are reset to the plain colors before the listener is called with it. For
    // example, tapping the third option tags it 2 and resets options one, two and four.
    View.OnClickListener choice = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (choiceListener != null) {
          TextView textView = (TextView) v;

          textView.setTextColor(getResources().getColor(R.color.common_white));
          textView.setBackground(getResources().getDrawable(R.drawable.dialog_choice_shape));
          if (v.equals(choice4)) {
            v.setTag(3);
            choice3.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice3.setBackgroundColor(getResources().getColor(R.color.common_content_color));

            choice2.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice2.setBackgroundColor(getResources().getColor(R.color.common_content_color));

            choice1.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice1.setBackgroundColor(getResources().getColor(R.color.common_content_color));
          } else if (v.equals(choice3)) {
            v.setTag(2);
            choice4.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice4.setBackgroundColor(getResources().getColor(R.color.common_content_color));

            choice2.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice2.setBackgroundColor(getResources().getColor(R.color.common_content_color));

            choice1.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice1.setBackgroundColor(getResources().getColor(R.color.common_content_color));

          } else if (v.equals(choice2)) {
            v.setTag(1);
            choice4.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice4.setBackgroundColor(getResources().getColor(R.color.common_content_color));

            choice3.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice3.setBackgroundColor(getResources().getColor(R.color.common_content_color));

            choice1.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice1.setBackgroundColor(getResources().getColor(R.color.common_content_color));

          } else {
            // Reached only by choice1, since all four options share this listener and the other
            // three are matched above.
            v.setTag(0);
            choice4.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice4.setBackgroundColor(getResources().getColor(R.color.common_content_color));

            choice3.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice3.setBackgroundColor(getResources().getColor(R.color.common_content_color));

            choice2.setTextColor(getResources().getColor(R.color.common_fore_color));
            choice2.setBackgroundColor(getResources().getColor(R.color.common_content_color));
          }

          choiceListener.onClick(v);
        }

      }
    };
    choice1.setOnClickListener(choice);
    choice2.setOnClickListener(choice);
    choice3.setOnClickListener(choice);
    choice4.setOnClickListener(choice);

    if (choices != null) {
      if (choices.length > 0) {
        choice1.setText(choices[0]);
      } else {
        choice1.setText("");
      }

      if (choices.length > 1) {
        choice2.setText(choices[1]);
      } else {
        choice2.setText("");
      }

      if (choices.length > 2) {
        choice3.setText(choices[2]);
      } else {
        choice3.setText("");
      }

      if (choices.length > 3) {
        choice4.setText(choices[3]);
      } else {
        choice4.setText("");
      }

    } else {
      choice1.setText("");
      choice2.setText("");
      choice3.setText("");
      choice4.setText("");
    }

    ImageView exitImg = mview.findViewById(R.id.choice_icon);
    if (picId > 0) {
      exitImg.setVisibility(View.VISIBLE);
      exitImg.setImageResource(picId);
    } else {
      exitImg.setVisibility(View.GONE);
    }

    if (title > 0) {
      TextView titleView = ((TextView) mview.findViewById(R.id.choice_title));
      titleView.setText(title);
    }

    if (description > 0) {
      TextView messageView = ((TextView) mview.findViewById(R.id.text_title));
      messageView.setText(description);
    }

    if (tag != null) {
      positiveClickView.setTag(tag);
      negativeClickView.setTag(tag);
    }

    // Uses the same builder style as showTipsDialog and is non-cancelable, so the ok and cancel
    // listeners must dismiss the returned dialog themselves.
    tipsDialog = new AlertDialog.Builder(this, 3).create();
    tipsDialog.setView(mview, 0, 0, 0, 0);
    tipsDialog.setCancelable(false);
    tipsDialog.show();
    return tipsDialog;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.enableTag(logTag);
  }

}
