/*
 * Draws a gauge whose arc spans sweepAngle degrees centred on the top of the view (270°). A
 * gradient-coloured foreground arc grows with progress/maxProgress, and five value labels run
 * along the arc. The constructor fills the default gradient, labels and styled attributes, while
 * onDraw recomputes all geometry from the current width and rebuilds both paints on every pass.
 * setMaxProgress rewrites the labels and setColors edits the gradient, but neither redraws, so
 * their changes appear on the next onDraw, which setProgress triggers through postInvalidate.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import app.util.LogUtil;

import com.tortavia.cling.R;

public class TimeLineExerciseIntensityView extends View {

    private String logTag = TimeLineExerciseIntensityView.class.getSimpleName();

    private float section;

    private String[] labels;

    private int viewWidth;

    private int arcColor;

    private int grayColor;

    private float textSize;

    private float strokeWidth;

    private int centerX, centerY;

    private int radius;

    private int mode;

    private RectF arcRect;

    private int[] gradientColors;

    private float[] gradientPositions;

    public float angleRatio = 0.1f;

    private final float pi = (float) Math.PI;

    private float sweepAngle = 90;

    private float maxProgress = 180f;

    private float progress = 0;

    private Shader shader = null;

    private Paint arcPaint = new Paint();

    private Paint textPaint = new Paint();

    private Path labelPath = new Path();

    public TimeLineExerciseIntensityView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        gradientColors = new int[]{Color.GREEN, Color.YELLOW, Color.RED, Color.WHITE};
        // Positions are fractions of a full turn measured clockwise from 3 o'clock; with
        // sweepAngle 90 they are 225/360, 270/360, 315/360 and 1, so green sits at the arc start,
        // yellow at the top, red at the arc end, and the last colour covers the rest of the
        // circle.
        gradientPositions = new float[]{(270 - sweepAngle / 2) / 360, (270 - sweepAngle / 2 + sweepAngle / 2) / 360, (270 - sweepAngle / 2 + sweepAngle) / 360, 1};
        labels = new String[]{"0", "45", "90", "135", "180"};
        LogUtil.enableTag(logTag);
        initAttrs(attrs, 0);
    }

    private void initAttrs(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TimeLineExerciseIntensityView, defStyle, 0);
        // Attributes are read by their index in the styleable; the textSize fallback of 30 is in
        // pixels because getDimension returns pixels.
        mode = typedArray.getInt(2, 0);
        arcColor = typedArray.getColor(0, getResources().getColor(R.color.stroke_heaxdecimal_colors));
        grayColor = typedArray.getColor(3, Color.GRAY);
        textSize = typedArray.getDimension(4, 30);
        typedArray.recycle();
    }

    /**
     * Resetting clears the shader and colour left by the previous draw; this must run after onDraw
     * sets strokeWidth because the arc stroke reads it.
     */
    private void initPaints() {
        arcPaint.reset();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(arcColor);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(0);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);
        textPaint.setColor(grayColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        // With angleRatio 0.1 the stroke is a tenth of the width, e.g. 20 px for a 200 px view.
        strokeWidth = viewWidth * angleRatio;
        centerX = getWidth() / 2;
        centerY = (int) (centerX * 1.6);
        radius = (int) (centerX * 1.4);
        // For a 200 px wide view: centerX 100, centerY 160, radius 140, and sin(π/4) ≈ 0.707 gives
        // a rect from (1, 20) to (199, 160), whose width equals the chord of a 90° arc.
        arcRect = new RectF((float) (centerX - radius * Math.sin(pi / ((float) 360 / sweepAngle))), centerY - radius, (float) (centerX + radius * Math.sin(pi / ((float) 360 / sweepAngle))), centerY);
        initPaints();
        // 画背景（灰色）圆弧
        LogUtil.logInfo(logTag, "画灰色圆环");
        // Start angle 225 with sweep 90 covers 225° to 315°, the top quarter centred on 270°; this
        // pass uses arcColor with no shader.
        canvas.drawArc(arcRect, 270 - sweepAngle / 2, sweepAngle, false, arcPaint);
        // 画前景（彩色）圆弧
        LogUtil.logInfo(logTag, "画彩色圆环");
        section = progress / maxProgress;
        // Progress above maxProgress is clamped to a full arc; e.g. progress 90 of 180 gives 0.5
        // and a 45° foreground sweep after the int cast.
        if(progress > maxProgress){ section = 1;}
        LogUtil.logInfo(logTag, "section is " + section);
        if (section != 0){
            SweepGradient sweepGradient = new SweepGradient(centerX, centerY, gradientColors, gradientPositions);
            arcPaint.setShader(sweepGradient);
        } else {
            // With no progress the paint is made transparent so the zero-length arc leaves nothing
            // visible.
            arcPaint.setColor(Color.TRANSPARENT);
        }
        LogUtil.logInfo(logTag, "section * angle is " + (section * sweepAngle));
        canvas.drawArc(arcRect, 270 - sweepAngle / 2, (int)(section * sweepAngle), false, arcPaint);

        // 画刻度和文字
        int angle = (int) (270 - sweepAngle / 2);
        int index = 0;
        // The int casts make the steps 225, 247, 269, 291 and 313 for a 90° sweep, so the loop
        // runs five times, once per entry of labels.
        while (angle <= (int) (270 + sweepAngle / 2)) {
            labelPath.addArc(arcRect, angle, sweepAngle / 4);
            // Each label follows a short arc segment starting at its tick angle, offset by
            // -strokeWidth/1.7 (-11 px for a 20 px stroke) from the path.
            canvas.drawTextOnPath(labels[index], labelPath, 0, (int)(-strokeWidth / 1.7), textPaint);
            // Reset so the next label's segment is not appended to this one.
            labelPath.reset();
            angle = (int) (angle + sweepAngle / 4);
            index++;
        }
        canvas.save();
    }

    public void setColors(int minColor, int middleColor, int maxColor) {
        gradientColors[0] = minColor;
        gradientColors[1] = middleColor;
        gradientColors[2] = maxColor;
        // The fourth colour is arcColor as read at this moment and covers the circle beyond the
        // arc end.
        gradientColors[3] = arcColor;
    }

    public void setMaxProgress(float _max) {
        maxProgress = _max;
        LogUtil.logInfo(logTag, "max is " + maxProgress);
        for (int i = 0; i < 5; i++) {
            // Labels are the quarter points of the range; e.g. max 200 gives 0, 50, 100, 150, 200.
            labels[i] = String.valueOf((int) (maxProgress * i / 4));
        }
    }

    public void setProgress(float _pro) {
        progress = _pro;
        LogUtil.logInfo(logTag, "progress is " + progress);
        // postInvalidate lets this be called from a non-UI thread.
        postInvalidate();
    }
}
