/*
 * Lays a highlight overlay (MaskOverlayLayout) over an Activity's content view to spotlight chosen
 * views. addTarget records each view's rectangle relative to the content view and lets its
 * PositionCallback fill Margins for placing the guide; refreshTargets repeats this after layout
 * changes. show builds the overlay from the target list and puts it on top of the content,
 * wrapping the content in a new FrameLayout when it isn't one. dismiss removes the overlay. Copies
 * of stored show, click and dismiss messages are sent only while dismissible is true.
 */
package guide;

import com.tortavia.cling.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.blur.BlurShadowEffect;
import app.overlay.MaskOverlayLayout;
import views.ViewRects;

import java.util.ArrayList;
import java.util.List;

public class GuideBuilder {

    /**
     * 引导布局的目标。
     */
    public static class Target {

        /**
         * 要高亮的目标视图。
         */
        public View targetView;

        /**
         * 目标视图相对于内容视图的矩形。
         */
        public RectF targetRect;

        /**
         * 模糊背景图像。
         */
        public BlurCallback blurCallback;

        /**
         * 引导布局相对此目标的位置，由<code>onPosCallback</code>输出。
         */
        public Margins position;

        /**
         * 此目标的形状。
         */
        public int shape = -1;

        /**
         * 计算引导布局位置的回调<code>onPosCallback</code>。
         */
        public PositionCallback positionCallback;
    }

    /**
     * 模糊的后台图像。
     */
    public interface BlurCallback {

        /**
         * 在目标背景模糊时调用。
         *
         * @param bgBlur 背景位图。
         * @param target 目标。
         */
        void onBlurReady(Bitmap bgBlur, Target target);
    }

    /**
     * 确定引导布局的位置。
     */
    public interface PositionCallback {

        /**
         * 检索引导布局的位置。
         * 在这里确定您想要定位引导布局，例如，在目标上面/下面/左/右。
         *
         * @param rlTargetPercent
         *            目标视图右边缘到覆盖布局右边缘的距离。
         * @param bbTargetPercent
         *            目标视图下边缘到覆盖布局下边缘的距离。
         * @param target
         *            目标矩形，相对于内容视图。
         * @param margins
         *            用于写入引导布局位置的边距。
         */
        void onPosition(float rlTargetPercent,
                        float bbTargetPercent,
                        RectF target,
                        Margins margins);
    }

    /**
     * 引导布局的左、上、右、下余量。
     */
    public static class Margins {

        /**
         * 左边余量的大小。
         */
        public float leftMargin;

        /**
         * 顶部余量的大小。
         */
        public float topMargin;

        /**
         * 右边余量的大小。
         */
        public float rightMargin;

        /**
         * 底部余量的大小。
         */
        public float bottomMargin;
    }

    private static final class CallbackHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // the payload is checked, then delivery fails by throwing
            switch (msg.what) {
                case 64:
                    if (msg.obj != null) throw new ClassCastException();
                    throw null;
                case 65:
                    if (msg.obj != null) throw new ClassCastException();
                    throw null;
                case 66:
                    if (msg.obj != null) throw new ClassCastException();
                    throw null;
                default:
                    return;
            }
        }
    }

    // our context, must be an activity
    private Context context;

    // root view, the activity's content view
    private View contentView;

    // the overlay view that highlights the targets
    private MaskOverlayLayout highlightView;

    // the list of target, that is, what to highlight
    private List targets;

    // whether the overlay handles clicks and sends show/dismiss messages, default true
    private boolean dismissible = true;

    // the background color, default #CC000000
    private int maskColor = 0xCC000000;

    // the click message
    private Message clickMessage;

    // the dismiss message
    private Message dismissMessage;

    // the show message
    private Message showMessage;

    // auto dismiss when overlay view is clicked
    private boolean autoDismiss = true;

    // whether the target is transparent, default false
    private boolean transparentTarget = false;

    // the guide view is shown or not
    private boolean isShowing;

    // message handler to deliver callback
    private CallbackHandler handler;

    public GuideBuilder(Context context) {
        this.context = context;
        targets = new ArrayList();
        // The cast throws ClassCastException for a non-Activity context; android.R.id.content is
        // the frame holding the activity's content view.
        contentView = ((Activity) this.context).findViewById(android.R.id.content);
        // The no-argument Handler binds to the constructing thread's Looper.
        handler = new CallbackHandler();
    }

    private void sendClickMessage() {
        // Message.obtain(Message) sends a copy, so the stored template is never sent itself and
        // can be reused on every show, click or dismiss.
        if (clickMessage != null)
            Message.obtain(clickMessage).sendToTarget();
    }

    private void sendDismissMessage() {
        if (dismissMessage != null)
            Message.obtain(dismissMessage).sendToTarget();
    }

    private void sendShowMessage() {
        if (showMessage != null)
            Message.obtain(showMessage).sendToTarget();
    }

    /**
     * Add a new highlight target.
     *
     * @param target
     *            the view to highlight
     * @param shape
     *            the shape of the target
     * @param onPosCallback
     *            the callback to decide where the guide view should be
     *            positioned; may be null only if {@code shape} is -1.
     * @param blurCallback
     *            the blur callback to render blur background; may be null.
     *            <br/>
     *            If {@code blurCallback} is null, a default implementation will
     *            be used.
     * @return the guideView builder
     */
    public GuideBuilder addTarget(View target,
                                  final int shape,
                                  PositionCallback onPosCallback,
                                  BlurCallback blurCallback) {
        // A null callback is allowed only with shape -1, which is also Target's default shape.
        if (onPosCallback == null && shape != -1)
            throw new IllegalArgumentException("onPosCallback can not be null.");

        ViewGroup contentView = (ViewGroup) this.contentView;
        RectF relativeRect = new RectF(ViewRects.getRelativeRect(
                contentView, target));

        // An empty rectangle, with zero width or height, skips the target silently and still
        // returns the builder.
        if (relativeRect.isEmpty()) {
            return this;
        }

        Target t = new Target();
        t.shape = shape;
        t.targetRect = relativeRect;
        t.targetView = target;

        Margins margins = new Margins();
        if (onPosCallback != null) {
            // The first two arguments are distances, not fractions: content width minus the rect's
            // right edge, and content height minus its bottom edge. A width of 1080 and a right
            // edge of 900 give 180.
            onPosCallback.onPosition(
                    contentView.getWidth() - relativeRect.right,
                    contentView.getHeight() - relativeRect.bottom, relativeRect,
                    margins);
        }

        // The Margins object is kept even when no callback ran, leaving all four values at 0.
        t.position = margins;
        t.positionCallback = onPosCallback;

        t.blurCallback = blurCallback;
        if (t.blurCallback == null) {
            // Every stored target ends up with a non-null blur callback.
            t.blurCallback = new BlurShadowEffect();
        }

        this.targets.add(t);

        return this;
    }

    public MaskOverlayLayout getHighlightView(){
        if(highlightView!=null){
            return highlightView;
        }else{

            // Finds an overlay already in the activity by its id and caches it in highlightView.
            if(((Activity)context).findViewById(R.id.guideLayout2)!=null){
                highlightView = (MaskOverlayLayout)((Activity)context).findViewById(R.id.guideLayout2) ;
                return highlightView;
            }else{
                return null;
            }

        }
    }
    /**
     * get the guide view is completely shown or not.
     *
     * @return true if the guide view is already shown, false if it has not been
     *         shown or is dismissed
     */
    public boolean isShowing() {
        return isShowing;
    }


    public void dismiss() {
        if (highlightView != null && isShowing) {
            ViewGroup parent = (ViewGroup) highlightView.getParent();
            // If the parent is a RelativeLayout or FrameLayout, only the overlay is removed. Any
            // other parent is treated as a wrapper: its first child is taken as the content and
            // moved back into the wrapper's own parent with the wrapper's layout params.
            if (parent instanceof RelativeLayout) {
                parent.removeView(highlightView);
            } else if (parent instanceof FrameLayout){
                parent.removeView(highlightView);
            }else {
                parent.removeView(highlightView);
                // Read after the overlay is removed, so index 0 is the content and not the
                // overlay.
                View lastChild = parent.getChildAt(0);

                ViewGroup sup = (ViewGroup) parent.getParent();
                sup.removeView(parent);

                sup.addView(lastChild, parent.getLayoutParams());
            }

            // Clearing the reference lets the next show build a new overlay.
            highlightView = null;

            if (dismissible) {
                sendDismissMessage();
            }

            isShowing = false;
        }
    }

    public void show() {
        // Avoids a second overlay while one is shown; getHighlightView recovers the reference by
        // id if the field was lost.
        if(isShowing()&&getHighlightView()!=null){
            highlightView = getHighlightView();
            return;
        }
        if (targets.isEmpty()) {
            return;
        }

        MaskOverlayLayout guideView = new MaskOverlayLayout(context, this,
                maskColor, targets, transparentTarget);
        // This id is what getHighlightView searches for.
        guideView.setId(R.id.guideLayout2);

        if (contentView instanceof FrameLayout) {
            ViewGroup.LayoutParams lpp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            ((ViewGroup) contentView).addView(guideView, ((ViewGroup)contentView).getChildCount(), lpp);
        } else {
            ViewGroup rootView = new FrameLayout(context);

            ViewGroup sup = (ViewGroup) contentView.getParent();
            // The content must leave its parent before it can be re-added under the new frame,
            // since a view has only one parent. The frame takes over the content's layout params.
            sup.removeView(contentView);
            sup.addView(rootView, contentView.getLayoutParams());

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            rootView.addView(contentView, lp);
            // Added after the content so the overlay draws on top of it.
            rootView.addView(guideView);
        }
        // handle clicks on the overlay

        if (dismissible) {
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss runs before the click message is sent, so with autoDismiss the
                    // overlay is already gone when receivers handle the click.
                    if (autoDismiss) {
                        dismiss();
                    }
                    //回调整体的点击回调
                    sendClickMessage();
                }
            });

            sendShowMessage();
        }

        // Set only after insertion, so isShowing becomes true once the overlay is in the
        // hierarchy.
        this.highlightView = guideView;
        isShowing = true;
    }

    /**
     * 重新计算目标位置。
     * <br/>
     * 在目标的位置发生变化后调用。
     */
    public void refreshTargets() {
        ViewGroup contentView = (ViewGroup) this.contentView;
        for (Target t : (List<Target>) targets) {
            // re-calculate relative to content view
            RectF relativeRect = new RectF(ViewRects.getRelativeRect(
                    contentView, t.targetView));
            // Unlike addTarget, an empty rectangle is stored here rather than skipped.
            t.targetRect = relativeRect;

            if (t.positionCallback != null) {
                // Writes into the existing t.position object, so holders of that Margins see the
                // new values.
                t.positionCallback.onPosition(contentView.getWidth()
                                - relativeRect.right,
                        contentView.getHeight() - relativeRect.bottom, relativeRect,
                        t.position);
            }
        }
    }
}
