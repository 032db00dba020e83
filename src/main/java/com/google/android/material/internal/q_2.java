/*
 * Animates a TextView's scale between two scene states by recording its horizontal scale in both
 * snapshots and building a ValueAnimator between them. Both overridden capture hooks, g and j,
 * route to one recorder, i0, which writes the scale under a single key. The animator factory n
 * reads that key back from the start and end maps, with 1.0 as the fallback for a missing entry.
 * Each animation frame writes the same value to both axes of the end view.
 */
package com.google.android.material.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

import java.util.Map;

/** {@link Transition} that listens to {@link TextView} scale changes. */
public class q_2 extends Transition {

  /**
   * The key shared by the recorder and the animator factory; a value stored under any other key
   * would never be read back.
   */
  private static final String PROPNAME_SCALE = "android:textscale:scale";

  @Override
  public void g(TransitionValues transitionValues) {
    i0(transitionValues);
  }

  @Override
  public void j(TransitionValues transitionValues) {
    i0(transitionValues);
  }

  /**
   * Only TextViews get an entry, so for any other view the map is left without the key.
   */
  private void i0(TransitionValues transitionValues) {
    View view = transitionValues.view;
    if (view instanceof TextView) {
      TextView textview = (TextView) view;
      // Only the X scale is recorded; the animator later applies this one value to Y as well, so a
      // different starting Y scale is overwritten on the first frame.
      transitionValues.values.put(PROPNAME_SCALE, textview.getScaleX());
    }
  }

  @Override
  public Animator n(
      ViewGroup sceneRoot,
      TransitionValues startValues,
      TransitionValues endValues) {
    // A missing snapshot, as when the view only exists in one scene, or a non-TextView on either
    // side yields no animation.
    if (startValues == null
        || endValues == null
        || !(startValues.view instanceof TextView)
        || !(endValues.view instanceof TextView)) {
      return null;
    }

    final TextView textView = (TextView) endValues.view;
    Map<String, Object> startValuesMap = startValues.values;
    Map<String, Object> endValuesMap = endValues.values;
    // A missing entry counts as unscaled, so an absent start value against an end value of 0.5
    // animates 1.0 to 0.5.
    float startSize = 1.0f;
    if (startValuesMap.get(PROPNAME_SCALE) != null) {
      startSize = (float) startValuesMap.get(PROPNAME_SCALE);
    }
    float endSize = 1.0f;
    if (endValuesMap.get(PROPNAME_SCALE) != null) {
      endSize = (float) endValuesMap.get(PROPNAME_SCALE);
    }
    // Equal scales, for example 1.0 and 1.0, need no animator, and returning null lets the
    // transition skip this view.
    if (startSize == endSize) {
      return null;
    }
    // For 0.5 to 1.0, a frame at the midpoint sets both scaleX and scaleY to 0.75 on the end view.
    ValueAnimator animator = ValueAnimator.ofFloat(startSize, endSize);
    animator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            float newScale = (float) animation.getAnimatedValue();
            textView.setScaleX(newScale);
            textView.setScaleY(newScale);
          }
        });
    return animator;
  }
}
