/*
 * Draws a chart marker: a flag image plus a label held in two text views, one on each side of the
 * flag. Every setText variant writes the same text to both sides, and setPos decides which side is
 * visible. A one-time global layout listener records the flag's measured width in flagWidth.
 * getFlagSpaceLeft then uses that width to find the flag's horizontal center, so callers should
 * ask for it only after the first layout pass.
 */
package com.tortavia.cling.baseview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.LogUtil;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;

public class SportChartFlagView extends ClingBaseView {

    private String tag = SportChartFlagView.class.getSimpleName();

    private ImageView flagView;
    private Context viewContext;
    private TextView textLeft;
    private TextView textRight;

    /**
     * Measured flag width from the first layout; it stays 0 until that pass has run.
     */
    public int flagWidth;

    /**
     * Joins the parts with newlines so each one shows on its own line.
     */
    public void setTextTwoLines(String text1, String text2) {
        setText(text1 + "\n" + text2);
    }
    public void setTextThreeLines(String text1, String text2,String text3) {
        setText(text1 + "\n" + text2 + "\n"+ text3);
    }


    /**
     * Set to false after the first layout so flagWidth keeps its first measured value.
     */
    public boolean isFirstLayout = true;

    @SuppressLint("InflateParams")
    public SportChartFlagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(tag);
        this.viewContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.view_sport_chart_flag, null, true);
        initViews(rootView, context, attrs);
        addView(rootView, 0);
        // The listener removes itself on the first callback, so the width is captured once and
        // later layout changes don't update it.
        flagView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (isFirstLayout) {
                            flagWidth = flagView.getMeasuredWidth();
                        }
                        isFirstLayout = false;
                        flagView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);

                    }
                });
    }

    /**
     * Returns the distance from the left edge to the flag's center: left text width plus the
     * flag's left margin plus half of flagWidth. Example: text 100 px, margin 8 px, flagWidth 20
     * px gives 100 + 8 + 10 = 118. The flag's layout params must be RelativeLayout params, or the
     * cast throws.
     */
    public int getFlagSpaceLeft() {
        int linespace1 = textLeft.getWidth();
        LogUtil.logInfo(tag, "space1 is " + linespace1);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) flagView
                .getLayoutParams();
        LogUtil.logInfo(tag, "lp.leftMargin is " + lp.leftMargin);
        int linespace2 = linespace1 + lp.leftMargin;
        LogUtil.logInfo(tag, "space2 is " + linespace2);
        int linespace3 = flagView.getWidth();
        LogUtil.logInfo(tag, "linespace1 is " + linespace3);
        int linespace4 = flagWidth;
        LogUtil.logInfo(tag, "linespace2 is " + linespace4);
        linespace2 = linespace2 + linespace4 / 2;
        LogUtil.logInfo(tag, "space3 is " + linespace2);
        return linespace2;
    }

    /**
     * Changes only the bottom margin and reapplies the params so the layout request takes effect.
     */
    public void setFlagMarginBottom(int bottomMargin) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) flagView
                .getLayoutParams();
        lp.bottomMargin = bottomMargin;
        flagView.setLayoutParams(lp);
    }

    public void setImgvFlagRes(int resId) {
        flagView.setImageResource(resId);
    }

    /**
     * INVISIBLE keeps the hidden side's space, so the flag's position doesn't shift when the side
     * changes.
     */
    public void setPos(boolean isRight) {
        if (isRight) {
            textLeft.setVisibility(View.INVISIBLE);
            textRight.setVisibility(View.VISIBLE);
        } else {
            textLeft.setVisibility(View.VISIBLE);
            textRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only direction 1 means top-left; any other value centers the text.
     */
    public void setTextAlign(int direction) {
        int gravity = Gravity.CENTER;
        if (direction == 1) {
            gravity = Gravity.TOP | Gravity.LEFT;
        }
        textLeft.setGravity(gravity);
        textRight.setGravity(gravity);
    }

    public void setTextSize(int size) {
        textLeft.setTextSize(size);
        textRight.setTextSize(size);
    }

    public void setTextLeftPadding(int left, int top, int right, int bottom) {
        textLeft.setPadding(left, top, right, bottom);
    }

    public void setTextRightPadding(int left, int top, int right, int bottom) {
        textRight.setPadding(left, top, right, bottom);
    }


    public void initViews(View rootView, Context context, AttributeSet attrs) {
        flagView = (ImageView) rootView.findViewById(R.id.imgv_flag);
        textLeft = (TextView) rootView.findViewById(R.id.textview_left);
        textRight = (TextView) rootView.findViewById(R.id.textview_right);
    }

    /**
     * A null text is ignored, so the previous label stays shown; the same holds for the other
     * overloads.
     */
    public void setText(SpannableString text) {
        if (text == null) {
            return;
        }
        textLeft.setText(text);
        textRight.setText(text);
    }

    public void setText(SpannableStringBuilder text) {
        if (text == null) {
            return;
        }
        textLeft.setText(text);
        textRight.setText(text);
    }

    public void setText(String text) {
        if (text == null) {
            return;
        }
        textLeft.setText(text);
        textRight.setText(text);
    }

    /**
     * Joins the two parts on separate lines and styles them through ClingCommonUtil with 9 and
     * white before setting them on both sides.
     */
    public void setStyledText(String stringPart1, String stringPart2) {
        SpannableStringBuilder ss = ClingCommonUtil.formatSpannableString(stringPart1+"\n"+stringPart2,9, Color.WHITE);
        setText(ss);
    }

}
