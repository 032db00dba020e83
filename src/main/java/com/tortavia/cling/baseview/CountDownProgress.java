/*
 * Draws a circular countdown indicator on top of the standard ProgressBar. The constructor reads
 * the styled attributes by index into fields, then builds the paints once from those values.
 * onDraw strokes a full background circle and an arc whose sweep is the progress/max share of 360
 * degrees. onMeasure sizes the view to twice the diameter value, plus the thicker of the
 * background and progress strokes, plus padding, unless the parent gives an exact size.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import app.util.DisplayUtils;

import com.tortavia.cling.R;

public class CountDownProgress extends ProgressBar {
    private int startColor;
    private int backgroundColor;
    private int backgroundWidth;
    private int progressColor;
    private int progressWidth;
    private int ringColor;
    private int ringWidth;
    private int fillColor;
    private int unusedSize;
    private int textColor;
    private int textSize;
    private int diameter;
    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint ringPaint;
    private Paint fillPaint;
    private Paint textPaint;
    private float startAngle = 0f;

    public CountDownProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.CountDownProgress);
        int count = typeArray.length();
        // length() covers every attribute of the styleable, so an absent attribute takes the
        // fallback passed to getDimension/getColor.
        for (int i = 0; i < count; i++) {
            // The index is taken as the attribute's position in the CountDownProgress styleable,
            // so reordering that styleable changes which field each case fills.
            int index = i;
            switch (index) {
                case 0:
                    // getDimension returns pixels as a float, and the int cast truncates. This
                    // value is later used as the circle's radius, so the drawn circle spans twice
                    // it.
                    diameter = (int) typeArray.getDimension(index, DisplayUtils.dpToPx(40));// default diameter is 40dp
                    break;
                case 1:
                    startColor = typeArray.getColor(index, getResources().getColor(R.color.clr_black_deep));
                    break;
                case 2:
                    backgroundColor = typeArray.getColor(index, getResources().getColor(R.color.clr_black_deep));
                    break;
                case 3:
                    backgroundWidth = (int) typeArray.getDimension(index, DisplayUtils.dpToPx(1));// default width is 1dp
                    break;
                case 4:
                    progressColor = typeArray.getColor(index, getResources().getColor(R.color.clr_yellow));
                    break;
                case 5:
                    progressWidth = (int) typeArray.getDimension(index, DisplayUtils.dpToPx(1));// default width is 1dp
                    break;
                case 6:
                    unusedSize = (int) typeArray.getDimension(index, DisplayUtils.dpToPx(2));// default size is 2dp
                    break;
                case 7:
                    fillColor = typeArray.getColor(index, getResources().getColor(R.color.clr_main_green));
                    break;
                case 8:
                    ringColor = typeArray.getColor(index, getResources().getColor(R.color.clr_yellow));
                    break;
                case 9:
                    ringWidth = (int) typeArray.getDimension(index, DisplayUtils.dpToPx(1));// default width is 1dp
                    break;
                case 10:
                    textColor = typeArray.getColor(index, getResources().getColor(R.color.clr_black_middle));
                    break;
                case 11:
                    textSize = (int) typeArray.getDimension(index, DisplayUtils.spToPx(20));// default text size is 20sp
                    break;
                default:
                    break;
            }
        }
        // Recycle only after every read, because the TypedArray cannot be used once it is
        // returned.
        typeArray.recycle();
        // Must run after the attribute loop, since each paint copies the field values at this
        // moment and later field changes would not reach it.
        initPaints();
    }

    private void initPaints() {
        // initialize background paint
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(backgroundWidth);
        backgroundPaint.setColor(backgroundColor);

        // initialize progress paint
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setDither(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setColor(progressColor);
        // A round cap extends each end of the arc by half the stroke width, so even a tiny sweep
        // shows as a dot.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        // initialize ring paint
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(ringColor);

        // initialize fill paint
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        // initialize text paint
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base ProgressBar draws first, and the custom circle and arc are painted over it.
        super.onDraw(canvas);
        // step1: translate to content rect
        canvas.save();
        // Shifting by the padding lets the drawing use coordinates from the content's top-left.
        // The save/restore pair keeps this shift from leaking into later drawing on the same
        // canvas.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        //绘制背景
        canvas.drawCircle(diameter, diameter, diameter - backgroundWidth / 2, backgroundPaint);
        //绘制圆弧
        float sweepAngle = (getProgress() * 1.0f / getMax()) * 360;
        // The oval is inset by half the progress stroke, using integer division, so the stroke
        // stays inside 0..2*diameter. For example, diameter 40 and width 2 give an oval from 1 to
        // 79. Width 3 also insets by 1.
        RectF oval = new RectF(
                progressWidth / 2,
                progressWidth / 2,
                diameter * 2 - progressWidth / 2,
                diameter * 2 - progressWidth / 2);
        // An angle of 0 starts at the 3 o'clock position and sweeps clockwise. Progress 30 of max
        // 100 gives 0.3 * 360 = 108 degrees, and false means no lines are drawn to the centre.
        canvas.drawArc(oval, startAngle, sweepAngle, false, progressPaint);
        canvas.restore();
    }

    /**
     * override onMeasure function to calculate explicit dimension
     *
     * @param widthMeasureSpec  width measurement requirement
     * @param heightMeasureSpec height measurement requirement
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Only the background and progress strokes are counted, because those are the two that
        // onDraw draws.
        int maxStrokeWidth = Math.max(backgroundWidth, progressWidth);
        int finalWidthMeasureSpec = widthMeasureSpec;
        int finalHeightMeasureSpec = heightMeasureSpec;
        // Only a spec that is not EXACTLY is replaced. With diameter 40, a largest stroke of 2 and
        // no padding, the view asks for exactly 82 px.
        if (widthMode != MeasureSpec.EXACTLY) {
            finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxStrokeWidth + diameter * 2 + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxStrokeWidth + diameter * 2 + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        // Passing EXACTLY specs to super makes ProgressBar accept the computed size as given.
        super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);
    }
}
