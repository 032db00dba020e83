/*
 * Draws a fixed backdrop for a small chart: three white horizontal rules at 0, 38 and 76 dp, then
 * hard-coded axis labels picked by the type given to the constructor. Labels with a baseline at 85
 * dp mark the start, middle and end of the horizontal axis, and for most types two more at the
 * right edge, at 10 dp and 48 dp, mark the top and middle rules. All vertical positions are fixed
 * in dp, so the layout expects a view at least about 85 dp tall; only the x offsets follow the
 * canvas width. No data values are plotted by this class.
 */
package com.tortavia.cling.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.util.LogUtil;

public class Main2ChartView extends View {
    private String tag = Main2ChartView.class.getSimpleName();
    private AttributeSet attrs;
    private Paint textPaint;
    /**
     * Refreshed from the canvas at the start of each draw; drawAxisLabels reads viewWidth, so it
     * must run after onDraw has stored the size.
     */
    private int viewHeight;
    private int viewWidth;
    private Context context;
    /**
     * Set once in the constructor; the switch has no default, so values outside 0 to 4 draw the
     * rules with no labels.
     */
    private int type;

    /**
     * Text is 8 dp and white (-1 is 0xFFFFFFFF). Right-edge labels are moved left by more for
     * longer strings, mostly 11 dp for two digits, 13 dp for three and 18 dp for four, so each
     * ends near the right edge.
     */
    private void drawAxisLabels(int type, Canvas canvas) {
        this.textPaint.setTextSize(dpToPx(getContext(), 8));
        this.textPaint.setColor(-1);
        switch (type) {
            case 0:

                String axis0StartText;
                axis0StartText = "0";
                // 85 dp is a text baseline, so these labels sit below the lowest rule at 76 dp.
                canvas.drawText(axis0StartText, dpToPx(getContext(), 0), (float) dpToPx(getContext(), 85), this.textPaint);
                // Moving 5 dp left of the middle roughly centres a two-digit string on the halfway
                // point.
                canvas.drawText("12", (float) ((this.viewWidth / 2) - dpToPx(getContext(), 5)), (float) dpToPx(getContext(), 85), this.textPaint);
                canvas.drawText("24", (float) (this.viewWidth - dpToPx(getContext(), 11)), (float) dpToPx(getContext(), 85), this.textPaint);

                String axis0MiddleNumber;
                axis0MiddleNumber = "180";
                // A baseline at 10 dp puts this label just under the top rule at 0 dp; the label
                // at 48 dp sits just under the middle rule at 38 dp.
                canvas.drawText(axis0MiddleNumber, (float) (this.viewWidth - dpToPx(getContext(), 13)), (float) dpToPx(getContext(), 10), this.textPaint);

                String axis0MiddleSuffix;
                axis0MiddleSuffix = "90";
                canvas.drawText(axis0MiddleSuffix, (float) (this.viewWidth - dpToPx(getContext(), 11)), (float) dpToPx(getContext(), 48), this.textPaint);
                break;
            case 1:

                String axis1StartText;
                axis1StartText = "0";
                canvas.drawText(axis1StartText, dpToPx(getContext(), 0), (float) dpToPx(getContext(), 85), this.textPaint);
                canvas.drawText("12", (float) ((this.viewWidth / 2) - dpToPx(getContext(), 5)), (float) dpToPx(getContext(), 85), this.textPaint);
                canvas.drawText("24", (float) (this.viewWidth - dpToPx(getContext(), 11)), (float) dpToPx(getContext(), 85), this.textPaint);

                String axis1MiddleNumber;
                axis1MiddleNumber = "40";
                canvas.drawText(axis1MiddleNumber, (float) (this.viewWidth - dpToPx(getContext(), 11)), (float) dpToPx(getContext(), 10), this.textPaint);

                String axis1MiddleSuffix;
                axis1MiddleSuffix = "32";
                canvas.drawText(axis1MiddleSuffix, (float) (this.viewWidth - dpToPx(getContext(), 11)), (float) dpToPx(getContext(), 48), this.textPaint);
                break;
            case 2:

                // Type 2 uses a different bottom scale, 12, 24, 12, and has no right-edge values;
                // its last label is moved only 10 dp left.
                canvas.drawText("12", dpToPx(getContext(), 0), (float) dpToPx(getContext(), 85), this.textPaint);
                canvas.drawText("24", (float) ((this.viewWidth / 2) - dpToPx(getContext(), 5)), (float) dpToPx(getContext(), 85), this.textPaint);
                canvas.drawText("12", (float) (this.viewWidth - dpToPx(getContext(), 10)), (float) dpToPx(getContext(), 85), this.textPaint);
                break;
            case 3:

                String axis3StartText;
                axis3StartText = "0";
                canvas.drawText(axis3StartText, dpToPx(getContext(), 0), (float) dpToPx(getContext(), 85), this.textPaint);
                canvas.drawText("12", (float) ((this.viewWidth / 2) - dpToPx(getContext(), 5)), (float) dpToPx(getContext(), 85), this.textPaint);
                canvas.drawText("24", (float) (this.viewWidth - dpToPx(getContext(), 11)), (float) dpToPx(getContext(), 85), this.textPaint);

                String axis3MiddleNumber;
                axis3MiddleNumber = "1800";
                canvas.drawText(axis3MiddleNumber, (float) (this.viewWidth - dpToPx(getContext(), 18)), (float) dpToPx(getContext(), 10), this.textPaint);

                String axis3MiddleSuffix;
                axis3MiddleSuffix = "900";
                canvas.drawText(axis3MiddleSuffix, (float) (this.viewWidth - dpToPx(getContext(), 13)), (float) dpToPx(getContext(), 48), this.textPaint);
                break;
            case 4:
                canvas.drawText("0", dpToPx(getContext(), 0), (float) dpToPx(getContext(), 85), this.textPaint);
                canvas.drawText("12", (float) ((this.viewWidth / 2) - dpToPx(getContext(), 5)), (float) dpToPx(getContext(), 85), this.textPaint);
                canvas.drawText("24", (float) (this.viewWidth - dpToPx(getContext(), 11)), (float) dpToPx(getContext(), 85), this.textPaint);

                String axis4MiddleNumber;
                axis4MiddleNumber = "300";
                canvas.drawText(axis4MiddleNumber, (float) (this.viewWidth - dpToPx(getContext(), 13)), (float) dpToPx(getContext(), 10), this.textPaint);

                String axis4MiddleSuffix;
                axis4MiddleSuffix = "150";
                canvas.drawText(axis4MiddleSuffix, (float) (this.viewWidth - dpToPx(getContext(), 13)), (float) dpToPx(getContext(), 48), this.textPaint);
                break;
        }
    }

    /**
     * Scales dp by the display density and rounds half up by adding 0.5 before truncating. E.g. at
     * density 2.0, 8 dp gives (int)(16 + 0.5) = 16, and 5.3 dp gives (int)(10.6 + 0.5) = 11.
     */
    public int dpToPx(Context context, float dp) {
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    /**
     * Layout inflation calls the two-argument constructor, which this class does not declare, so
     * the view has to be built in code where the type is supplied.
     */
    public Main2ChartView(Context context, AttributeSet attrs, int type) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        this.type = type;
        LogUtil.enableTag(this.tag);
    }

    protected void onDraw(Canvas canvas) {
        this.viewHeight = canvas.getHeight();
        this.viewWidth = canvas.getWidth();
        LogUtil.logInfo(this.tag, "mViewHeight is %d, mViewWidth is %d", Integer.valueOf(this.viewHeight), Integer.valueOf(this.viewWidth));
        // A new Paint is made each frame, and through the field drawAxisLabels reuses it, changing
        // its text size and color after the rules are drawn.
        this.textPaint = new Paint();
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(-1);
        this.textPaint.setStrokeWidth(1.0f);
        // The rules span the full width at 0, 38 and 76 dp; 38 is half of 76, so the middle rule
        // marks the halfway value.
        canvas.drawLine((float) dpToPx(getContext(), 0), (float) dpToPx(getContext(), 0), (float) this.viewWidth, (float) dpToPx(getContext(), 0), this.textPaint);
        canvas.drawLine((float) dpToPx(getContext(), 0), (float) dpToPx(getContext(), 38), (float) this.viewWidth, (float) dpToPx(getContext(), 38), this.textPaint);
        canvas.drawLine((float) dpToPx(getContext(), 0), (float) dpToPx(getContext(), 76), (float) this.viewWidth, (float) dpToPx(getContext(), 76), this.textPaint);
        // Labels are drawn after the rules so the text sits on top of them.
        drawAxisLabels(this.type, canvas);
        super.onDraw(canvas);
    }
}
