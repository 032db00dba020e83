/*
 * Draws a progress indicator as either a circular ring or a rounded-rectangle outline, with an
 * optional centred percentage. The constructor reads colours, sizes, max and two mode switches
 * from layout attributes. onDraw then paints three stages in order: the background outline, the
 * text and the progress. All three share one Paint whose colour, style and stroke width are reset
 * before each stage. With shapeType 1 and stroke style, the progress is handed to drawProgress,
 * which walks the outline in segments; the other modes draw an arc or pie wedge scaled by
 * progress/max.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.util.LogUtil;

import com.tortavia.cling.R;

public class RoundProgressBar extends View {

    /**
     * Shared by every drawing stage; onDraw resets its colour, style and stroke width before each
     * use, so no stage depends on what the previous one left.
     */
    private Paint paint;
    private int cricleColor;
    private int cricleProgressColor;
    private int textColor;
    private float textSize;
    private float roundWidth;

    private int max;
    private int progress;
    private boolean textIsDisplayable;

    /**
     * 0 draws the progress as a stroked line and allows the percentage text, 1 as a filled wedge;
     * other values draw no progress at all.
     */
    private int drawStyle;
    /**
     * 1 selects the rounded-rectangle outline; any other value draws a circle.
     */
    private int shapeType;

    public static final String logTag = RoundProgressBar.class.getSimpleName();

    // Traces the progress clockwise along the rounded-rect outline, starting at the top centre;
    // at 0 the whole outline is drawn in the ring colour.
    private void drawProgress(Canvas canvas, RectF oval, int progress)
    {
        // shortWidth is the smaller side, the diameter of the two round ends; intervalWidth is
        // half of each straight edge. For a 200x100 view: shortWidth 100, intervalWidth 200/2 -
        // 100/2 = 50.
        int shortWidth = getWidth() > getHeight()?getHeight():getWidth();
        int intervalWidth =  getWidth() / 2 - shortWidth / 2;
        // progress is read as 0 to 100 directly, not scaled by max, in five bands: top edge right
        // half (1-12), right end (13-37), bottom edge (38-62), left end (63-86), top edge left
        // half (87-100); values above 100 draw nothing.
        if ( progress == 0 ) {
            // At zero the whole outline is drawn in the ring colour rather than the progress
            // colour, so nothing looks filled.
            paint.setColor(cricleColor);
            oval = new RectF(roundWidth / 2,roundWidth / 2, getWidth() - roundWidth / 2,
                    getHeight() - roundWidth / 2);
            int radius = (int) (shortWidth / 2 - roundWidth / 2 );
            canvas.drawRoundRect(oval, radius, radius, paint);
        }
        else if ( progress > 0 && progress < 13 ) {
            // Grows rightward from the top centre: with intervalWidth 50, progress 6 gives 6 * 50
            // / 13 = 23 px.
            canvas.drawLine(getWidth() / 2, roundWidth / 2, getWidth() /2 + progress * intervalWidth / 13, roundWidth / 2, paint);
        }
        else if ( progress >= 13 && progress < 38 ) {
            canvas.drawLine(getWidth() / 2, roundWidth / 2, getWidth() / 2 + intervalWidth, roundWidth / 2, paint);
            // Sweep of the right end, clockwise from its top at 270 degrees; progress 25 gives 180
            // * 12 / 25 = 86 degrees.
            int sweepAngle = 180 * (progress - 13) / 25;
            // Bounding square of the right end, inset by half the stroke so the line stays inside
            // the view.
            oval = new RectF(getWidth() - 2 * (shortWidth / 2) - roundWidth / 2, roundWidth / 2, getWidth() - roundWidth / 2, getHeight() - roundWidth / 2);
            canvas.drawArc(oval, 270.0f, sweepAngle, false, paint);
        }
        else if ( progress >= 38 && progress < 63 ) {
            canvas.drawLine(getWidth() / 2, roundWidth / 2, getWidth() / 2 + intervalWidth, roundWidth / 2, paint);
            oval = new RectF(getWidth() - 2 * (shortWidth / 2) - roundWidth / 2, roundWidth / 2, getWidth() - roundWidth / 2, getHeight() - roundWidth / 2);
            canvas.drawArc(oval, 270.0f, 180.0f, false, paint);
            // The bottom edge is 2 * intervalWidth long and grows right to left; progress 50 with
            // intervalWidth 50 gives 2 * 12 * 50 / 25 = 48 px.
            int lineWidth = 2 * (progress - 38) * intervalWidth / 25;
            canvas.drawLine(getWidth() - shortWidth / 2, getHeight() - roundWidth / 2, getWidth() - shortWidth / 2 - lineWidth, getHeight() - roundWidth / 2, paint);
        }
        else if ( progress >= 63 && progress < 87 ) {
            canvas.drawLine(getWidth() / 2, roundWidth / 2, getWidth() / 2 + intervalWidth, roundWidth / 2, paint);
            oval = new RectF(getWidth() - 2 * (shortWidth / 2) - roundWidth / 2, roundWidth / 2, getWidth() - roundWidth / 2, getHeight() - roundWidth / 2);
            canvas.drawArc(oval, 270.0f, 180.0f, false, paint);
            canvas.drawLine(getWidth() - shortWidth / 2, getHeight() - roundWidth / 2, shortWidth / 2, getHeight() - roundWidth / 2, paint);
            oval = new RectF(roundWidth / 2,roundWidth / 2, 2 * (shortWidth / 2) - roundWidth / 2, getHeight() - roundWidth / 2);
            // Left end sweeps from the bottom at 90 degrees up toward the top; progress 75 gives
            // 180 * 12 / 25 = 86 degrees.
            int intervalAngle = 180 * (progress - 63) / 25;
            canvas.drawArc(oval, 90.0f, intervalAngle, false, paint);
        }
        else if ( progress >= 87 && progress <= 100 ) {
            canvas.drawLine(getWidth() / 2, roundWidth / 2, getWidth() / 2 + intervalWidth, roundWidth / 2, paint);
            RectF oval2 = new RectF(getWidth() - 2 * (shortWidth / 2) - roundWidth / 2, roundWidth / 2, getWidth() - roundWidth / 2, getHeight() - roundWidth / 2);
            canvas.drawArc(oval2, 270.0f, 180.0f, false, paint);
            canvas.drawLine(getWidth() - shortWidth / 2, getHeight() - roundWidth / 2, shortWidth / 2, getHeight() - roundWidth / 2, paint);
            oval2 = new RectF(roundWidth / 2,roundWidth / 2, 2 * (shortWidth / 2) - roundWidth / 2, getHeight() - roundWidth / 2);
            canvas.drawArc(oval2, 90.0f, 180.0f, false, paint);
            // Closes the top edge toward the centre; at 100 the line ends at shortWidth/2 +
            // intervalWidth = getWidth()/2, where the first segment began.
            int lastIntervalWidth = ( progress - 87 ) * intervalWidth / 13;
            canvas.drawLine(shortWidth / 2, roundWidth / 2, shortWidth / 2 + lastIntervalWidth, roundWidth / 2, paint);
        }
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LogUtil.enableTag(logTag);

        paint = new Paint();

        // Values below are read by position in R.styleable.RoundProgressBar, so each index depends
        // on the order of entries in that array.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RoundProgressBar);

        //获取自定义属性和默认值
        cricleColor = mTypedArray.getColor(2, Color.RED);
        cricleProgressColor = mTypedArray.getColor(3, Color.GREEN);
        textColor = mTypedArray.getColor(6, Color.GREEN);
        textSize = mTypedArray.getDimension(8, 15);
        roundWidth = mTypedArray.getDimension(4, 5);
        max = mTypedArray.getInteger(1, 100);
        textIsDisplayable = mTypedArray.getBoolean(7, true);
        drawStyle = mTypedArray.getInt(5, 0);
        shapeType = mTypedArray.getInt(0, 0);

        mTypedArray.recycle();
    }

    public int getCricleColor() {
        return cricleColor;
    }

    public int getCricleProgressColor() {
        return cricleProgressColor;
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized int getProgress() {
        return progress;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /**
         * 画最外层的大圆环
         */
        int centre = getWidth() / 2; //获取圆心的x坐标
        // Radius is half the width minus half the stroke, so the stroke's outer edge touches the
        // left and right sides; both centre coordinates come from the width alone.
        int radius = (int) (centre - roundWidth / 2); //圆环的半径
        paint.setColor(cricleColor); //设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); //设置空心
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setAntiAlias(true); //消除锯齿
        if ( shapeType == 1) {
            RectF oval = new RectF(roundWidth / 2,roundWidth / 2, getWidth() - roundWidth / 2,
                    getHeight() - roundWidth / 2);
            int shortWidth = getWidth() > getHeight()?getHeight():getWidth();
            // A corner radius of half the shorter side makes the short ends fully round.
            radius = (int) (shortWidth / 2 - roundWidth / 2);
            canvas.drawRoundRect(oval, radius, radius, paint);
        } else {
            canvas.drawCircle(centre, centre, radius, paint); //画出圆环
        }


        /**
         * 画进度百分比
         */
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD); //设置字体
        int percent = (int)(((float)progress / (float)max) * 100);  //中间的进度百分比，先转换成float在进行除法运算，不然都为0
        float textWidth = paint.measureText(percent + "%");  //测量字体宽度，我们需要根据字体的宽度设置在圆环中间

        // Text appears only in stroke style and never at 0%; e.g. progress 1 of max 3 shows 33%.
        // With progress and max both 0 the division gives NaN, which casts to 0, so no text is
        // drawn. A baseline at centre + textSize/2 roughly centres the glyphs vertically.
        if(textIsDisplayable && percent != 0 && drawStyle == 0){
            canvas.drawText(percent + "%", centre - textWidth / 2, centre + textSize / 2, paint); //画出进度百分比
        }

        /**
         * 画圆弧 ，画圆环的进度
         */

        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setColor(cricleProgressColor);  //设置进度的颜色
        RectF oval;
        if (shapeType == 1) {
            oval = new RectF(0,0, getWidth(), getHeight());
        } else {
            oval = new RectF(centre - radius, centre - radius, centre
                    + radius, centre + radius);  //用于定义的圆弧的形状和大小的界限
        }

        if ( shapeType == 1) {
            switch (drawStyle)
            {
                case 0: //STROKE
                {
                    LogUtil.logInfo(logTag, "in Circle style STOKE");
                    paint.setStyle(Paint.Style.STROKE);
                    drawProgress(canvas, oval, progress);
                }
                break;

                case 1: //FILL
                {
                    LogUtil.logInfo(logTag, "in Circle style FILL");
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    // The wedge starts at 0 degrees and uses integer degrees: progress 30 of max
                    // 100 gives 360 * 30 / 100 = 108; the guard skips the draw when empty and
                    // avoids dividing by zero.
                    if (progress !=0 && max != 0)
                        canvas.drawArc(oval, 0, 360 * progress / max, true, paint);  //根据进度画圆弧
                }
                break;
            }

        } else {
            switch (drawStyle)
            {
                case 0: //STROKE
                {
                    LogUtil.logInfo(logTag, "in RoundRect style STOKE");
                    paint.setStyle(Paint.Style.STROKE);
                    // Starts at the top and sweeps clockwise; progress 25 of max 100 gives 90
                    // degrees, and max 0 gives a zero sweep instead of a division.
                    canvas.drawArc(oval, 270, max == 0 ? 0 : 360 * progress / max, false, paint);  //根据进度画圆弧
                }
                break;

                case 1: //FILL
                {
                    LogUtil.logInfo(logTag, "in RoundRect style FILL");
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    if (progress !=0 && max != 0)
                        canvas.drawArc(oval, 0, 360 * progress / max, true, paint);  //根据进度画圆弧
                }
                break;
            }
        }
    }

    /**
     * This and the other plain setters only store the value; it shows on the next redraw, such as
     * the one setProgress schedules.
     */
    public void setCricleColor(int cricleColor) {
        this.cricleColor = cricleColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.cricleProgressColor = cricleProgressColor;
    }

    public synchronized void setMax(int max) {
        // Rejects negatives but neither clamps the current progress nor redraws.
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    /**
     * Sets the progress, clamped to max, and requests a redraw via postInvalidate
     * so it can be called from any thread.
     */
    public synchronized void setProgress(int progress) {
        // Negative values throw before any state changes; with max 100, a call with 150 stores
        // 100.
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }

    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextIsDisplayable(boolean textIsDisplayable) {
        this.textIsDisplayable = textIsDisplayable;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
