/*
 * Renders one timeline bubble, made of either a large sport icon or a small colored circle, a
 * rotated label and a time text. `bind` turns a sport summary into a start time, end time and
 * type, with -1 for each when the bubble is a dot. It then calls `setIcon` to choose the icon and
 * `updateContent` to fill the texts. The constructor must have looked up the views first, since
 * neither method checks them for null.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import app.model2.SportSummary;

public class ClingMainTimeLineBubbleV2 extends RelativeLayout {

    private String tag = ClingMainTimeLineBubbleV2.class.getSimpleName();
    
    private View rootView = null;
    private RotateTextView degreeText = null;
    private ImageView bigIcon = null;
    private ImageView smallIcon = null;
    private TextView timeText = null;
    protected Context context;
    protected AttributeSet attrs;

    /**
     * Color, 325-degree rotation and offset are applied on every call, before any branch, so even
     * a hidden or unchanged label keeps the same style.
     */
    private void updateContent(long startTime, long endTime, int type) {

        int nRatio = 12;
        int[] ratios = new int[] {nRatio,nRatio};
        degreeText.setTextColor(getResources().getColor(R.color.text_white));
        degreeText.setDegrees(325);
        degreeText.setOffset(DisplayUtils.dipToPixels(3.0F),DisplayUtils.dipToPixels(0.0F));

        // Dot bubbles and any negative type hide the label and show "00:00" as the time.
        if (type < 0) {
            degreeText.setVisibility(View.INVISIBLE);
            timeText.setText("00:00");
            return;
        }

        String strContent;

        // these types show their duration; type 3 shows its start time, all others nothing
        if (0 == type ||
            1 == type ||
            4 == type ||
            5 == type ||
            6 == type ||
            7 == type ||
            8 == type ||
            9 == type ||
            10 == type ||
            11 == type ||
            12 == type ||
            13 == type ||
            14 == type ||
            15 == type ||
            16 == type ||
            18 == type ||
            17 == type ||
                ClingCommonUtil.isCode19to28(type) ||
                ClingCommonUtil.isCode29to45(type) ||
                ClingCommonUtil.isCode46to62(type) ||
                ClingCommonUtil.isSportType63to79(type)) {
            // The duration is `endTime - startTime + 60` before formatting. For example, start
            // 1000 and end 4540 pass 3600 to `formatHoursMinutes`.
            String strTime = TimeFormat.formatHoursMinutes(endTime - startTime + 60);
            // The label is the sport name, a space, and the duration; the time text below it shows
            // the start time.
            strContent = getResources().getString(ClingCommonUtil.getSportTextResId(type)) + " " + strTime;
            LogUtil.logInfo(tag, "strContent is " + strContent);

            SpannableStringBuilder sp = ClingCommonUtil.buildSpansFromText(strContent, ratios, null);
            degreeText.setText(sp);
            timeText.setText(DateUtils.formatHourMinute(startTime));

        }
        else if (3 == type) {
            String str = DateUtils.formatHourMinute(startTime);
            // For type 3 the start time is appended straight after the sport name with no space,
            // and the same start time also goes into the time text.
            strContent = getResources().getString(ClingCommonUtil.getSportTextResId(type)) + str;
            LogUtil.logInfo(tag, "strContent is " + strContent);

            SpannableStringBuilder sp = ClingCommonUtil.buildSpansFromText(strContent, ratios, null);

            degreeText.setText(sp);
            timeText.setText(DateUtils.formatHourMinute(startTime));
            

        }
    }

    /**
     * When `isDot` is true, `sport` is ignored and may be null. When `isDot` is false and `sport`
     * is null, the method returns without touching any view, so earlier content stays.
     */
    public void bind(SportSummary sport, boolean isDot) {
        long startTime = -1;
        long endTime = -1;
        int type = -1;
        if (isDot) {
            setIcon(-1);
        } else {
            if (sport == null) {
                return;
            }
            setIcon(sport.sportType);
            startTime = sport.startTime;
            endTime = sport.endTime;
            type = sport.sportType;
        }
        updateContent(startTime, endTime, type);
    }

    public ClingMainTimeLineBubbleV2(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.attrs = attrs;
        LogUtil.enableTag(tag);
        rootView = LayoutInflater.from(context).inflate(R.layout.clingmain_timeline_bubble_item_v2, null, true);
        addView(rootView);
        degreeText = (RotateTextView) rootView.findViewById(R.id.degreeText);
        bigIcon = (ImageView) rootView.findViewById(R.id.bigicon);
        smallIcon = (ImageView) rootView.findViewById(R.id.smallicon);
        timeText = (TextView) rootView.findViewById(R.id.bubbleTimeText);
    }

    /**
     * Exactly one icon is visible at a time. The other is set to GONE, so it takes no layout
     * space.
     */
    private void setBigIconOrSmallIcon(boolean isBigIcon) {
        if (isBigIcon) {
            bigIcon.setVisibility(View.VISIBLE);
            smallIcon.setVisibility(View.GONE);
        } else {
            bigIcon.setVisibility(View.GONE);
            smallIcon.setVisibility(View.VISIBLE);}
    }

    /**
     * Negative types and types 15, 16 and 18 each get their own small circle drawable. Every other
     * type, including 3, shows the big icon from `getSportIconResId`. So type 15 shows a
     * transparent circle while `updateContent` still writes a duration label for it.
     */
    private void setIcon(int type) {
        if (type < 0) {
            setBigIconOrSmallIcon(false);
            smallIcon.setImageResource(R.drawable.circle_iron_color);
        }
        else if (type == 15) {
            setBigIconOrSmallIcon(false);
            smallIcon.setImageResource(R.drawable.circle_transparent);
        }
        else if (type == 16) {
            setBigIconOrSmallIcon(false);
            smallIcon.setImageResource(R.drawable.circle_grey_color);
        }
        else if (type == 18) {
            setBigIconOrSmallIcon(false);
            smallIcon.setImageResource(R.drawable.circle_main_color);
        } else {
            setBigIconOrSmallIcon(true);
            bigIcon.setImageResource(ClingCommonUtil.getSportIconResId(type));
        }
    }
    


}
