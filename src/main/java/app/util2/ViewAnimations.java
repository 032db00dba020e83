/*
 * Helpers that run Android view animations: some load animation resources by numeric id and start
 * them at once, others drive ViewPropertyAnimator or TranslateAnimation and fix up the view when
 * the animation ends. Several end handlers cast the view's layout params to
 * RelativeLayout.LayoutParams, so those views must sit in a RelativeLayout. The property-animator
 * helpers take an optional AnimationEndListener and call it from their own end handler.
 * toggleScaleFade only chooses start and end values and hands the work to scaleFadeVisibility.
 */
package app.util2;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import app.util.LogUtil;

public abstract class ViewAnimations
{
	private static final String tag = "ViewAnimations";

	/**
	 * The fixed-id helpers in this class all load a view animation resource and start it on the
	 * view straight away, with no listener or interpolator change.
	 */
	public static void playPressAnimation(Context context, View view) {
		view.startAnimation(AnimationUtils.loadAnimation(context, 2130771984));
	}

	/**
	 * Setting a LinearInterpolator after loading replaces whatever interpolator the resource
	 * declares, so the animation runs at a constant rate.
	 */
	public static void playAnimationWithInterpolator(Context context, View view, int animRes) {
		Animation anim = AnimationUtils.loadAnimation(context, animRes);
		anim.setInterpolator(new LinearInterpolator());
		view.startAnimation(anim);
	}


	public static void playShowAnimation(Context context, View view) {
		view.startAnimation(AnimationUtils.loadAnimation(context, 2130771985));
	}

	public static void playHideAnimation(Context context, View view) {
		view.startAnimation(AnimationUtils.loadAnimation(context, 2130771986));
	}

	// Grows the view downwards from its top edge.
	public static void expandVertically(View view, long duration) {
		// scaleX is reset to 1 and the pivot is put on the top edge, so only the height grows and
		// the top stays fixed as scaleY animates from almost zero to 1.
		view.setScaleX(1);
		view.setPivotY(0);
		view.setScaleY(0.001f);
		ViewPropertyAnimator anim = view.animate();
		anim.setDuration(duration);
		anim.scaleY(1);
		anim.start();
	}
	public static void playAnimationRes2130771989(Context context, View view) {
		view.startAnimation(AnimationUtils.loadAnimation(context, 2130771989));
	}

	public static void playAnimationRes2130771990(Context context, View view) {
		view.startAnimation(AnimationUtils.loadAnimation(context, 2130771990));
	}


	/**
	 * Slides the view to a screen point over 400 ms, then makes the move permanent by writing the
	 * given position into its RelativeLayout margins.
	 */
	public static void animateToPosition(final View view, int toleft, int toTop, final Point position) {
		LogUtil.enableTag(tag);
		LogUtil.logInfo(tag, "view(%s), toleft=%d, toTop=%d", view.toString(), toleft, toTop);

		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		// The deltas are relative to where the view now shows on screen: with rect.left = 100 and
		// toleft = 300 the view slides 200 px right.
		Animation anim = new TranslateAnimation(0, toleft - rect.left, 0, toTop - rect.top);
		anim.setDuration(400);
		anim.setInterpolator(new LinearInterpolator());
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.getWidth();
				view.getHeight();
				// A TranslateAnimation shifts only the drawing, not the layout, so it is cleared
				// before the margins change to keep the offset from being applied twice.
				view.clearAnimation();
				// Moves the view to its final position once the translation is done
				RelativeLayout.LayoutParams layParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layParams.leftMargin = position.x;
				layParams.topMargin = position.y;
				view.setLayoutParams(layParams);
			}
		});
		view.startAnimation(anim);
	}


	public static void playAnimationRes2130771991(Context context, View view) {
		view.startAnimation(AnimationUtils.loadAnimation(context, 2130771991));
	}

	public static void playAnimationRes2130771992(Context context, View view) {
		view.startAnimation(AnimationUtils.loadAnimation(context, 2130771992));
	}

	public static void playAnimationRes2130771996(Context context, View view) {
		view.startAnimation(AnimationUtils.loadAnimation(context, 2130771996));
	}

	public static void playAnimationRes2130771997(Context context, View view) {
		view.startAnimation(AnimationUtils.loadAnimation(context, 2130771997));
	}

	public interface AnimationEndListener {
		void onAnimationEnd(Animator animation);
	}
	/**
	 * Makes the view visible and animates translationY to toY; when it ends, topMargin grows by 25
	 * px and the optional listener runs.
	 */
	public static void translateYAndShow(final View view, float toY, long duration, final AnimationEndListener listener) {
		view.setVisibility(View.VISIBLE);
		ViewPropertyAnimator translateAnim = view.animate();
		translateAnim.translationY(toY).setDuration(duration).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				RelativeLayout.LayoutParams layParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layParams.topMargin += 25;
				view.setLayoutParams(layParams);
				view.clearAnimation();
				if (listener != null)
					listener.onAnimationEnd(animation);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		}).start();
	}

	/**
	 * Fades alpha to 1 or 0, first making the view visible so a fade-in can be seen.
	 */
	public static void fadeVisibility(final boolean visible, final View view, long duration, final AnimationEndListener listener) {
		view.setVisibility(View.VISIBLE);
		ViewPropertyAnimator alphaAnim = view.animate();
		// The end listener is attached only when hiding, so when showing, the view stays visible
		// and the AnimationEndListener is never called.
		alphaAnim.alpha(visible ? 1f : 0f).setDuration(duration).setListener(!visible ? new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
				// Once the view is GONE its alpha goes back to 1, so a later plain
				// setVisibility(VISIBLE) shows it fully opaque.
				view.setAlpha(1);
				if (listener != null)
					listener.onAnimationEnd(animation);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		} : null).start();
	}

	/**
	 * Sets the start alpha and scale on the view at once, then animates both to their targets
	 * together over one duration.
	 */
	public static void scaleFadeVisibility(final View view, final boolean visible, long duration, float alphaFrom, float alphaTo, float scaleFrom, final float scaleTo, final AnimationEndListener listener) {
		view.setVisibility(View.VISIBLE);

		view.setAlpha(alphaFrom);
		view.setScaleX(scaleFrom);
		view.setScaleY(scaleFrom);

		ViewPropertyAnimator alphaAnim = view.animate();
		alphaAnim.alpha(alphaTo).setDuration(duration);
		alphaAnim.scaleX(scaleTo).scaleY(scaleTo);
		alphaAnim.setListener(
				new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// After the final visibility is set, alpha and scale return to 1, so a
						// hidden view is GONE but ready to show at normal size.
						view.setVisibility(visible ? View.VISIBLE : View.GONE);
						view.setAlpha(1);
						view.setScaleX(1f);
						view.setScaleY(1f);
						view.clearAnimation();

						if (listener != null)
							listener.onAnimationEnd(animation);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				}
		).start();
	}

	public static void toggleScaleFade(final View view, final boolean visible, long duration, float scale, final AnimationEndListener listener) {
		// With scale 0.8, showing runs alpha 0 to 1 and scale 0.8 to 1; hiding runs alpha 1 to 0
		// and scale 1 to 0.8.
		ViewAnimations.scaleFadeVisibility(view, visible, duration, visible ? 0f : 1f, visible ? 1f : 0f, visible ? scale : 1f, visible ? 1f : scale, listener);
	}

}
