/*
 * Draws a two-state switch from four resource bitmaps and lets the user flip it by tapping or
 * dragging. initView decodes the bitmaps and registers click handling. onMeasure scales all four
 * so the thumb fills the measured size, derives slideRange, and creates bounds and srcRect, which
 * onDraw needs. onDraw shows a thumb-sized window of the track, placed by switchState and
 * dragOffset. Touch events build dragOffset between down and release, and both a committed drag
 * and onClick flip switchState and notify the listener.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;

import app.util.LogUtil;

import app.util2.ClingCommonUtil;

public class ClingSwitchButton extends View implements OnClickListener {
	private final static String TAG = ClingSwitchButton.class.getSimpleName();

	/**
	 * Every onMeasure pass replaces all four with scaled copies, so their sizes match the view
	 * only after measuring.
	 */
	private Bitmap trackBitmap, thumbBitmap, trackOverlayBitmap, maskBitmap;
	/**
	 * Horizontal travel of the window over the track: the scaled track width minus the scaled
	 * thumb width, for example 120 - 60 = 60.
	 */
	private int slideRange;
	private float touchX = 0;

	private boolean switchState = true;
	private float downX = 0;

	private Rect bounds = null;
	private Rect srcRect = null;

	/**
	 * Signed pixel offset of the current drag, clamped to plus or minus slideRange. It is reset to
	 * 0 after a snap back or a toggle, and it decides which part of the track onDraw shows.
	 */
	private int dragOffset = 0;
	private Paint maskPaint = null;

	private SwitchChangeListener listener = null;

	/**
	 * In the layout editor this returns early and leaves every bitmap null, and onMeasure and
	 * onDraw check isInEditMode for the same reason. When the custom theme check passes, a second
	 * track resource replaces the default one.
	 */
	public void initView() {
		if (isInEditMode())
			return;
		// 开关の背景
		trackBitmap = BitmapFactory.decodeResource(this.getResources(), 2131232005);
		if (ClingCommonUtil.isCustomThemePackage()) {
			trackBitmap = BitmapFactory.decodeResource(this.getResources(), 2131232294);
		}
		trackOverlayBitmap = BitmapFactory
				.decodeResource(this.getResources(), 2131232006);
		// 开关中的小圆
		thumbBitmap = BitmapFactory.decodeResource(this.getResources(), 2131232007);

		maskBitmap = BitmapFactory.decodeResource(this.getResources(), 2131232008);

		this.setOnClickListener(this);
		// Returning false from onTouch lets each event continue on to onTouchEvent below.
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		maskPaint.setAlpha(255);
		// DST_IN keeps the pixels already drawn in the layer only where the mask is opaque, scaled
		// by the mask's alpha.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		LogUtil.logInfo(TAG, "init mbSwitchState is " + switchState);
	}

	/**
	 * Returns a new filtered bitmap scaled by the given factors, or null when the input is null.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, float scaleX, float scaleY) {
		Bitmap ret = null;
		if (bitmap != null)
		{
			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);
			ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}

		return ret;
	}

	public ClingSwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClingSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public boolean getSwitchState() {
		return switchState;
	}

	/**
	 * Toggles on a tap. invalidate only schedules a redraw, and dragOffset is back at 0 before
	 * that redraw runs, so the next draw shows the new state at rest. The listener hears of the
	 * new state first.
	 */
	public void onClick(View v) { // 将滑块移动到对应的位置
		// 动画效果
		dragOffset = switchState ? slideRange : -slideRange;
		switchState = !switchState;
		if (listener != null)
			listener.onSwitchChanged(this, switchState);
		invalidate();
		dragOffset = 0;
	}

	// when it needs to draw,System will call
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode())
			return;
		// 动画中的偏移量小于0或者==0时，drawOffset作用于左滑块
		if (dragOffset <= 0 && (dragOffset != 0 || !switchState)) {
			// Repeats the outer test, so this covers a negative offset, which move handling keeps
			// only while off, and rest while off. The window starts at -dragOffset: 0 at rest, and
			// an offset of -20 gives a window from 20 to 20 plus the thumb width.
			if (dragOffset < 0 || (dragOffset == 0 && !switchState)) {
				if (srcRect != null)
					srcRect.set(-dragOffset, 0, thumbBitmap.getWidth() - dragOffset, thumbBitmap.getHeight());
			}
		} else // 动画中的偏移量大于0时，drawOffset作用于右滑块
		{
			// Covers a positive offset, which is kept only while on, and rest while on. The window
			// keeps the thumb's width: with slideRange 60 and track 120 it spans 60..120 at rest,
			// and a drag of 20 moves it to 40..100.
			if (srcRect != null)
				srcRect.set(slideRange - dragOffset, 0, trackBitmap.getWidth() - dragOffset, thumbBitmap.getHeight());
		}
		// Drawing into an offscreen layer makes the DST_IN mask clip only what this view draws,
		// not what is already on the canvas.
		int sc = canvas.saveLayer(new RectF(bounds), null, Canvas.ALL_SAVE_FLAG);

		canvas.drawBitmap(trackBitmap, srcRect, bounds, null);
		canvas.drawBitmap(trackOverlayBitmap, srcRect, bounds, null);
		// The thumb stays fixed at the origin; movement comes from shifting the track window
		// beneath it.
		canvas.drawBitmap(thumbBitmap, 0, 0, null);
		canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

		// restore your sc before drawing UI, if needed
		canvas.restoreToCount(sc);

	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isInEditMode()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width;
		int height;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec); // 获取宽的模式
		int widthSize = MeasureSpec.getSize(widthMeasureSpec); // 获取宽的尺寸

		int heightSize = MeasureSpec.getSize(heightMeasureSpec); // 获取高的尺寸

		// Maps the current thumb size onto the spec size, e.g. a 100x50 thumb in a 200x100 spec
		// gives factors 2 and 2. A zero spec size leaves that axis unscaled. After one pass the
		// thumb already has the spec size, so a repeat pass with the same spec scales by about 1.
		float scaleX = widthSize > 0 ? ((float) widthSize) / ((float) thumbBitmap.getWidth()) : 1f; // 需要的尺寸/实际的尺寸
		float scaleY = heightSize > 0 ? ((float) heightSize) / ((float) thumbBitmap.getHeight()) : 1f; // 需要的尺寸/实际的尺寸

		trackBitmap = scaleBitmap(trackBitmap, scaleX, scaleY);
		trackOverlayBitmap = scaleBitmap(trackOverlayBitmap, scaleX, scaleY);
		thumbBitmap = scaleBitmap(thumbBitmap, scaleX, scaleY);
		maskBitmap = scaleBitmap(maskBitmap, scaleX, scaleY);

		// Both bitmaps get the same factors, so the track stays wider than the thumb by the same
		// proportion.
		slideRange = trackBitmap.getWidth() - thumbBitmap.getWidth();

		bounds = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
		srcRect = new Rect();

		// The measured size is the spec size whatever the mode.
		width = widthSize;
		height = heightSize;
		// 储存测量好的宽高值
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtil.logInfo(TAG, "isEnabled() is " + isEnabled());
		LogUtil.logInfo(TAG, "event.getAction() is " + event.getAction());

		if (isEnabled())
		{
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					LogUtil.logInfo(TAG, "MotionEvent.ACTION_DOWN is in");

					downX = event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					LogUtil.logInfo(TAG, "MotionEvent.ACTION_MOVE is in");

					touchX = event.getX();
					dragOffset = (int) (touchX - downX);
					// A drag toward the state the switch is already in is dropped: while on only
					// positive offsets are kept, and while off only negative ones.
					if ((switchState && dragOffset < 0) || (!switchState && dragOffset > 0)) {
						// 如果已开且向左滑动，或者已关向右滑动，保持不变
						LogUtil.logInfo(TAG, "p4 is in");

						dragOffset = 0;
					}
					// Clamps to the travel: with slideRange 60, a drag of -85 becomes -60.
					if (Math.abs(dragOffset) > slideRange) {
						dragOffset = (dragOffset <= 0 ? -slideRange : slideRange); // 如果滑块滑出左右范围取正、负极值
					}
					invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					LogUtil.logInfo(TAG, "MotionEvent.ACTION_UP is in");

					// An offset under 6 px counts as a tap. With dragOffset at 0 nothing below
					// toggles directly, and the event falls to the View's own handling, which can
					// run onClick through the click listener.
					if (Math.abs(dragOffset) < 6) // 滑动距离较小相当于点击事件，不执行拖动效果
					{
						dragOffset = 0;
					}
					// slideRange / 2 is integer division; with 60 it is 30. A release at 25 snaps
					// back with no change. One at 40 snaps to the far end, flips switchState and
					// notifies the listener. An offset of exactly half, or of 0, goes to the
					// default handling.
					if (0 < Math.abs(dragOffset) && Math.abs(dragOffset) < slideRange / 2) {
						dragOffset = 0;
						// slide back原位置
						invalidate();
						return true;
					} else if (Math.abs(dragOffset) > slideRange / 2 && Math.abs(dragOffset) <= slideRange) // 如果在滑动范围内，则触发拖动效果
					{
						// 向有效状态移动 松手自动到达滑动块所在的效果
						dragOffset = (dragOffset <= 0 ? -slideRange : slideRange);
						switchState = !switchState;
						// 触发切换的监听事件
						if (listener != null)
							listener.onSwitchChanged(this, switchState);

						invalidate();
						dragOffset = 0;
						return true;
					} else {
						return super.onTouchEvent(event);
					}
			}
			// Down and move events also reach the View's default handling, so it tracks the press
			// and can report a click on release.
			invalidate();
			return super.onTouchEvent(event);
		} else
		{
			return super.onTouchEvent(event);
		}
	}

	public void setEnabled(boolean bEnable) {
		super.setEnabled(bEnable);
	}

	public interface SwitchChangeListener {
		void onSwitchChanged(ClingSwitchButton view, boolean on);
	}

	public void setOnChangeListener(SwitchChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Changes the state without calling the listener.
	 */
	public void setSwitchState(boolean on) {
		switchState = on;
		invalidate();
	}
}
