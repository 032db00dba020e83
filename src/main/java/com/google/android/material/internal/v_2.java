/*
 * Static view helpers centred on padding a view from window insets, plus dp-to-pixel conversion,
 * finding a root container, summing a value over ancestors, RTL detection, tint-mode parsing and
 * showing the soft keyboard. For insets, a reads three styled flags and wraps them in an e_2 that
 * adds inset amounts to a padding copy and applies it. It then hands that wrapper to b. b
 * snapshots the view's padding once, installs a listener that gives each dispatch a fresh copy of
 * that snapshot, and calls j so insets are requested now or on attach.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.R;

public abstract class v_2 {


  /**
   * Each flag defaults to false when the attribute is absent, so a view with no Insets attributes
   * keeps its original padding apart from what insetsListener changes.
   */
  public static void a(
      View view,
      AttributeSet attributeSet,
      int defStyleAttr,
      int defStyleRes,
      final e_2 insetsListener) {
    TypedArray a = view.getContext().obtainStyledAttributes(attributeSet, R.styleable.Insets, defStyleAttr, defStyleRes);
    final boolean paddingBottomSystemWindowInsets = a.getBoolean(R.styleable.Insets_paddingBottomSystemWindowInsets, false);
    final boolean paddingLeftSystemWindowInsets = a.getBoolean(R.styleable.Insets_paddingLeftSystemWindowInsets, false);
    final boolean paddingRightSystemWindowInsets =
        a.getBoolean(R.styleable.Insets_paddingRightSystemWindowInsets, false);
    // The flags are already copied into finals, so the TypedArray can be released before any inset
    // dispatch happens.
    a.recycle();

    b(
        view,
        new e_2() {
          @Override
          public WindowInsetsCompat a(
              View v, WindowInsetsCompat insets, f_2 padding) {
            if (paddingBottomSystemWindowInsets) {
              // When the bottom flag is set, the value from insets.i() is added to d.
              padding.d += insets.i();
            }

            // f_2 holds start and end rather than left and right. In RTL the left value from
            // insets.j() goes to end (c) and the right value from insets.k() goes to start (a).
            // For example, in LTR with start padding 8 and j() returning 24, a becomes 32.
            boolean isRtl = h(v);
            if (paddingLeftSystemWindowInsets) {
              if (isRtl) {
                padding.c += insets.j();
              } else {
                padding.a += insets.j();
              }
            }
            if (paddingRightSystemWindowInsets) {
              if (isRtl) {
                padding.a += insets.k();
              } else {
                padding.c += insets.k();
              }
            }

            // The adjusted padding is applied before insetsListener runs, so any further change it
            // makes to padding takes effect only if it applies it again. Without a listener,
            // insets are returned unchanged.
            padding.a(v);
            return insetsListener != null
                ? insetsListener.a(v, insets, padding)
                : insets;
          }
        });
  }

  /**
   * The {@link e_2} can be used to intercept the change of window insets.
   */
  public interface e_2 {
    /**
     * Called on each inset dispatch with a padding object that starts from the view's padding at
     * install time.
     */
    WindowInsetsCompat a(View v, WindowInsetsCompat insets, f_2 padding);
  }

  /**
   * Stores original padding attributes. These attributes can be modified and then applied to the
   * padding of a view via {@link #a(View)}.
   */
  public static class f_2 {

    /**
     * Fields hold start, top, end and bottom padding, in the order the first constructor receives
     * them.
     */
    public int a;
    public int b;
    public int c;
    public int d;

    public f_2(int startPadding, int topPadding, int endPadding, int bottomPadding) {
      this.a = startPadding;
      this.b = topPadding;
      this.c = endPadding;
      this.d = bottomPadding;
    }

    /**
     * Copies all four values so edits to the copy leave the source untouched.
     */
    public f_2(f_2 other) {
      this.a = other.a;
      this.b = other.b;
      this.c = other.c;
      this.d = other.d;
    }

    /**
     * Applies all four fields to the view in start, top, end, bottom order.
     */
    public void a(View view) {
      ViewCompat.I0(
          view, a, b, c, d);
    }
  }


  /**
   * The padding snapshot is taken once here, so padding set on the view after this call is
   * replaced by snapshot-based values at the next dispatch.
   */
  public static void b(View view, final e_2 insetsListener) {
    final f_2 initialPadding =
        new f_2(
            ViewCompat.K(view),
            view.getPaddingTop(),
            ViewCompat.J(view),
            view.getPaddingBottom());
    OnApplyWindowInsetsListener onApplyWindowInsetsListener =
        new OnApplyWindowInsetsListener() {
          @Override
          public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
            // A fresh copy per dispatch keeps insets from accumulating: two dispatches of 24 over
            // start padding 8 both give 32, not 56.
            return insetsListener.a(v, insets, new f_2(initialPadding));
          }
        };
    ViewCompat.setOnApplyWindowInsetsListener(view, onApplyWindowInsetsListener);
    j(view);
  }


  /**
   * Scales dps by the display metrics' density, so 16 dp at density 2.0 returns 32.0 pixels.
   */
  public static float c(Context context, int dps) {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
  }


  /**
   * Returns the root's content frame when one exists. Otherwise it returns the root itself, but
   * only if that root is a ViewGroup other than the view. A null view, or a view that is its own
   * root with no content frame, gives null.
   */
  public static ViewGroup d(View view) {
    if (view == null) {
      return null;
    }
    View rootView = view.getRootView();
    ViewGroup content = rootView.findViewById(android.R.id.content);
    if (content != null) {
      return content;
    }
    if (rootView != view && rootView instanceof ViewGroup) {
      return (ViewGroup) rootView;
    }
    return null;
  }


  /**
   * Null from d passes through f, so e returns null whenever no container is found.
   */
  public static u_2 e(View view) { return f(d(view)); }
  public static u_2 f(View view) {
    if (view == null) {
      return null;
    }
    return new t_2(view);
  }

  /**
   * Walks up through every parent that is a View and adds ViewCompat.z for each; the walk stops at
   * the first parent that is not a View. Two ancestors giving 2 and 4 return 6.
   */
  public static float g(View view) {
    float offset = 0;
    ViewParent parent = view.getParent();
    while (parent instanceof View) {
      offset += ViewCompat.z((View) parent);
      parent = parent.getParent();
    }
    return offset;
  }

  /**
   * True only when ViewCompat.F for the view equals LAYOUT_DIRECTION_RTL.
   */
  public static boolean h(View view) {
    return (ViewCompat.F(view) == View.LAYOUT_DIRECTION_RTL);
  }

  /**
   * Parses the {@code tintMode} attribute to find a matching {@link PorterDuff.Mode} value, or
   * returns the {@code defaultMode} of there is no match.
   */
  public static PorterDuff.Mode i(int tintMode, PorterDuff.Mode defaultMode) {
    // Any value without a case, such as 7, falls through to defaultMode.
    switch (tintMode) {
      case 3:
        return PorterDuff.Mode.SRC_OVER;
      case 5:
        return PorterDuff.Mode.SRC_IN;
      case 9:
        return PorterDuff.Mode.SRC_ATOP;
      case 14:
        return PorterDuff.Mode.MULTIPLY;
      case 15:
        return PorterDuff.Mode.SCREEN;
      case 16:
        return PorterDuff.Mode.ADD;
      default:
        return defaultMode;
    }
  }

  /**
   * If ViewCompat.W reports the view ready, q0 runs at once; otherwise it runs on the first
   * attach.
   */
  public static void j(final View view) {
    if (ViewCompat.W(view)) {
      ViewCompat.q0(view);
    } else {
      view.addOnAttachStateChangeListener(
          new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attachedView) {
              // Removing the listener first makes the deferred call happen on one attach only.
              attachedView.removeOnAttachStateChangeListener(this);
              ViewCompat.q0(attachedView);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
          });
    }
  }

    /**
     * Focus is requested synchronously, but the keyboard request is posted so it runs on a later
     * pass of the view's message queue.
     */
    public static void k(final View view) {
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
}
