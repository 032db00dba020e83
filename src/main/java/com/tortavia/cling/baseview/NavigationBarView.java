/*
 * Builds a navigation bar by inflating view_navigation_bar, keeping references to its background,
 * title, left image, right image and text, center view, two text buttons and bottom line, and
 * offering setters that change their visibility, text, images, colors, sizes and margins. Outside
 * edit mode the constructor picks a background and, for the white build style, a white back icon
 * and white text colors, then adds the bar as this view's first child. Clicks reach a
 * NavigationBarListener only after setNavigationBarListener attaches the shared click handler,
 * which holds the left and right buttons back for 300 ms.
 */
package com.tortavia.cling.baseview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.roundedimageview.RoundedImageView;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;
import app.util2.ViewAnimations;

public class NavigationBarView extends ClingBaseView {
    private String logTag = NavigationBarView.class.getSimpleName();

    private ImageView navBgView;
    private TextView navTitleText;
    private ImageView navLeftImage;
    private RoundedImageView navRightImage;
    private TextView navRightText;
    private View navCenterView;
    private View navText12Container;
    private TextView navText1;
    private TextView navText2;
    private View navRightMarginView;
    private View bottomLine;

    /**
     * Disables further clicks on the view and restarts its press animation; the caller decides
     * whether and when clickability comes back, as the right image and right text do after 300 ms.
     */
    private void lockView(View view) {
        view.setClickable(false);
        view.clearAnimation();
        ViewAnimations.playPressAnimation(this.context, view);
    }

    public void setNavLeftClickable(boolean clickable) {
        this.navLeftImage.setClickable(clickable);
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the left slot keeps its layout space; true shows
     * the image.
     */
    public void setNavLeftVisible(boolean clickable)
    {
        if ( this.navLeftImage == null )
            return;

        this.navLeftImage.setVisibility(clickable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Unlike most visibility setters here this uses GONE, so a hidden bottom line takes no space.
     */
    public void setBottomLineVisible(boolean visible){
        this.bottomLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Applies the same clickable flag to both right controls, skipping whichever one the layout
     * did not provide.
     */
    public void setNavRightClickable(boolean clickable) {
        if ( navRightImage != null )
            navRightImage.setClickable(clickable);
        if ( navRightText != null )
            navRightText.setClickable(clickable);
    }

    /**
     * Toggles navRightMarginView, the view whose right margin offsetNavRightView and
     * setNavRightImageRightMargin change; GONE frees its space.
     */
    public void setNavRightViewVisible(boolean visible) {
        if ( navRightMarginView != null )
            navRightMarginView.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    public void setNavRightTextVisible(boolean visible)
    {
        navRightText.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    public void setNavCenterVisible(boolean visible)
    {
        if ( navCenterView != null )
            navCenterView.setVisibility(visible? View.VISIBLE: View.INVISIBLE);
    }

    /**
     * The container and both text buttons get the same state, so showing the container also shows
     * texts hidden earlier; INVISIBLE keeps their space, and with no container nothing changes,
     * not even the texts.
     */
    public void setNavText12Visible(boolean visible) {
        if ( navText12Container != null )
        {
            navText12Container.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            if ( navText1 != null )
                navText1.setVisibility(visible? View.VISIBLE: View.INVISIBLE);
            if ( navText2 != null )
                navText2.setVisibility(visible? View.VISIBLE: View.INVISIBLE);

        }
    }

    public void setNavTitleVisible(boolean visible) {
        this.navTitleText.setVisibility(visible? View.VISIBLE: View.INVISIBLE);
    }

    /**
     * Ids of zero or below are ignored and the current title stays; a positive id is resolved to a
     * string and passed to the String overload.
     */
    public void setNavTitle(int resId) {
        if (resId > 0) {
            setNavTitle(getResources().getString(resId));
        }
    }

    /**
     * Width and height go into the layout params unchanged, so they are pixels or the MATCH_PARENT
     * and WRAP_CONTENT constants, unlike setNavRightImagePaddings which takes dp; the cast expects
     * the image to sit in a RelativeLayout.
     */
    public void setNavRightImageSize(int width, int height)
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.navRightImage.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        this.navRightImage.setLayoutParams(layoutParams);
    }

    /**
     * Each value is in dp and is converted to pixels first; for example setNavRightImagePadding(4)
     * pads 4 dp on every side.
     */
    public void setNavRightImagePaddings(int left, int top, int right, int bottom)
    {
        this.navRightImage.setPadding(
                DisplayUtils.dpToPx(left),
                DisplayUtils.dpToPx(top),
                DisplayUtils.dpToPx(right),
                DisplayUtils.dpToPx(bottom)
        );
    }

    /**
     * A corner radius of half the height turns a square image into a circle; it reads getHeight(),
     * so the view must already be laid out, since before layout the height and therefore the
     * radius are 0.
     */
    public void makeNavRightImageCircle()
    {
        this.navRightImage.setCornerRadius(this.navRightImage.getHeight() / 2);
    }

    /**
     * Adds to the current left margin instead of replacing it, so repeated calls accumulate; the
     * number is added to the margin as given, and the constructor passes a converted pixel count
     * (minus 10 dp) to pull the icon left.
     */
    public void shiftNavLeftImage(int dp)
    {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.navLeftImage.getLayoutParams();
        if ( lp != null )
        {
            lp.leftMargin += dp;
            this.navLeftImage.setLayoutParams(lp);
        }
    }

    /**
     * Adds to navRightMarginView's right margin as given, so repeated calls accumulate;
     * setNavRightImageRightMargin replaces the margin instead.
     */
    public void offsetNavRightView(int dp)
    {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.navRightMarginView.getLayoutParams();
        if ( lp != null )
        {
            lp.rightMargin += dp;
            this.navRightMarginView.setLayoutParams(lp);
        }
    }

    /**
     * The argument is the title text itself and is set directly; nothing happens when the layout
     * has no title view.
     */
    public void setNavTitle(String resId) {
        if (this.navTitleText != null) {
            this.navTitleText.setText(resId);
        }
    }

    /**
     * Inflates the bar with no parent, so its root layout params from XML are not applied, and
     * looks up every child; in the layout editor the bar is never added, so the preview shows none
     * of it.
     */
    @SuppressLint("InflateParams")
    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(logTag);
        View barView = LayoutInflater.from(context).inflate(R.layout.view_navigation_bar, null, true);

        this.navBgView = (ImageView) barView.findViewById(R.id.navBgView);
        this.navTitleText = (TextView) barView.findViewById(R.id.navTitleText);
        this.navLeftImage = (ImageView) barView.findViewById(R.id.navLeftImage);
        this.navRightImage = (RoundedImageView) barView.findViewById(R.id.navRightImage);
        this.navRightText = (TextView) barView.findViewById(R.id.navRightText);
        this.navCenterView = barView.findViewById(R.id.navCenterView);
        this.navText12Container = barView.findViewById(R.id.navText12Container);
        this.navText1 = (TextView) barView.findViewById(R.id.navText1);
        this.navText2 = (TextView) barView.findViewById(R.id.navText2);
        this.navRightMarginView = barView.findViewById(R.id.navRightMarginView);
        this.bottomLine = barView.findViewById(R.id.bottomLine);
        // Background loading, build-style checks and attaching are all skipped in the layout
        // editor.
        if (!isInEditMode()) {
            BitmapDrawable bitmapDrawable;
            // The build styles are tried in order: orange first, then white, otherwise the default
            // background.
            if (ClingCommonUtil.isOrangeNavBuild()) {
                bitmapDrawable = ImageLoader.loadRawBitmapDrawable(context, R.drawable.nav_bar_bg_orange_style);
            } else if (ClingCommonUtil.isWhiteNavBuild()) {
                // The white style also swaps in a white back icon, moves it 10 dp left and colors
                // the title and right text white; the other styles keep the layout's defaults.
                bitmapDrawable = ImageLoader.loadRawBitmapDrawable(context, R.drawable.nav_bar_bg_alt_style);
                setNavLeftImage(R.drawable.navbar_back_white);
                shiftNavLeftImage(-DisplayUtils.dpToPx(10.0F));
                setNavTitleTxtColor(getResources().getColor(R.color.white));
                setNavRightTextColor(getResources().getColor(R.color.white));
            } else {
                bitmapDrawable = ImageLoader.loadRawBitmapDrawable(context, R.drawable.nav_bar_bg_default_style);
            }
            navBgView.setImageDrawable(bitmapDrawable);
            // The text-button pair and the center view both start hidden; callers reveal them with
            // setNavText12Visible and setNavCenterVisible.
            setNavText12Visible(false);
            // Index 0 draws the bar behind any children this view already has.
            addView(barView, 0);
            setNavCenterVisible(false);
        }
    }

    /**
     * Returns the same RoundedImageView held here, typed as its RecyclingImageView supertype.
     */
    public RecyclingImageView getNavRightImageView() {
        return navRightImage;
    }

    /**
     * Only the background image fades; the title and buttons keep their own alpha.
     */
    public void setNavBgAlpha(float alpha) {
        this.navBgView.setAlpha(alpha);
    }

    /**
     * Set the background image for the navigation bar.
     *
     * @param resId the resource id of the image.
     */
    public void setNavBgImage(int resId) {
        this.navBgView.setImageResource(resId);
    }

    /**
     * Set the image for the left button.
     *
     * @param resId The resource id of the image.
     */
    public void setNavLeftImage(int resId) {
        this.navLeftImage.setImageResource(resId);
    }


    /**
     * Set the image for the right button.
     *
     * @param resId The resource id of the image.
     */
    public void setNavRightImage(int resId) {
        // A positive id loads that image; zero or a negative id clears the image by setting a null
        // drawable.
        if (resId > 0) {
            this.navRightImage.setImageResource(resId);
        } else {
            this.navRightImage.setImageDrawable(null);
        }
    }

    /**
     * Set the padding for the right button.
     *
     * @param padding The padding length (dp).
     */
    public void setNavRightImagePadding(int padding) {
        this.setNavRightImagePaddings(padding, padding, padding, padding);
    }

    /**
     * Set the right margin of right button.
     *
     * @param rightMargin The margin length (px).
     */
    public void setNavRightImageRightMargin(int rightMargin) {
        // Replaces, not adds to, the right margin of navRightMarginView, in pixels; nothing
        // happens when it has no layout params.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.navRightMarginView.getLayoutParams();
        if ( lp != null )
        {
            lp.rightMargin = rightMargin;
            this.navRightMarginView.setLayoutParams(lp);
        }
    }

    /**
     * Set scale type of right button.
     *
     * @param scaleType The scale type.
     */
    public void setNavRightImageScaleType(ImageView.ScaleType scaleType) {
        this.navRightImage.setScaleType(scaleType);
    }

    /**
     * Set text for the right button.
     *
     * @param resId Resource id.
     */
    public void setNavRightText(int resId) {
        // Setting text also makes the right text visible, undoing an earlier
        // setNavRightTextVisible(false).
        this.navRightText.setVisibility(View.VISIBLE);
        this.navRightText.setText(resId);
    }

    /**
     * Set text color for the right button.
     *
     * @param color The text color.
     */
    public void setNavRightTextColor(int color) {
        this.navRightText.setTextColor(color);
    }

    /**
     * Enabled and clickable both follow the flag, so a disabled right text also stops reaching the
     * shared click handler.
     */
    public void setNavRightTextEnable(boolean enable)
    {
        this.navRightText.setEnabled(enable);
        this.navRightText.setClickable(enable);
    }

    /**
     * Set background color for the first text button.
     *
     * @param color The color.
     */
    public void setNavText1Bg(int color) {
        if (this.navText1 != null) {
            this.navText1.setBackgroundColor(color);
        }
    }

    /**
     * Set background drawable for the first text button.
     *
     * @param bgDrawable The background drawable.
     */
    public void setNavText1BgDrawable(Drawable bgDrawable) {
        if (this.navText1 != null) {
            this.navText1.setBackground(bgDrawable);
        }
    }

    /**
     * Set text color for the first text button.
     *
     * @param color the text color.
     */
    public void setNavText1Color(int color) {
        if (this.navText1 != null) {
            this.navText1.setTextColor(color);
        }
    }

    /**
     * Set text for the first text button.
     *
     * @param resId the resource id of the string.
     */
    public void setNavText1Title(int resId) {
        if (this.navText1 != null) {
            // Unlike setNavTitle(int), ids of zero or below are not filtered out, and getString
            // throws for an id that has no string.
            this.navText1.setText(getResources().getString(resId));
        }
    }

    /**
     * Set background color for the second text button.
     *
     * @param color The color.
     */
    public void setNavText2Bg(int color) {
        if (this.navText2 != null) {
            this.navText2.setBackgroundColor(color);
        }
    }

    /**
     * Set background drawable for the second text button.
     *
     * @param bgDrawable The background drawable.
     */
    public void setNavText2BgDrawable(Drawable bgDrawable) {
        if (this.navText2 != null) {
            this.navText2.setBackground(bgDrawable);
        }
    }

    /**
     * Set text color for the second text button.
     *
     * @param color The color.
     */
    public void setNavText2Color(int color) {
        if (this.navText2 != null) {
            this.navText2.setTextColor(color);
        }
    }

    /**
     * Set the text of the second text button.
     *
     * @param resId The resource id of the text.
     */
    public void setNavText2Title(int resId) {
        if (this.navText2 != null) {
            this.navText2.setText(getResources().getString(resId));
        }
    }

    /**
     * Set the color of the title text.
     *
     * @param color The text color.
     */
    public void setNavTitleTxtColor(int color) {
        if (this.navTitleText != null) {
            this.navTitleText.setTextColor(color);
        }
    }

    /**
     * Null until setNavigationBarListener is called; the click handler ignores every click while
     * it is null.
     */
    private NavigationBarListener listener = null;
    /**
     * One handler serves all five clickable controls and tells them apart by comparing the clicked
     * view with the stored references.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }
            if (v.equals(navLeftImage)) {
                // The left button is locked and its callback runs 300 ms later, after the press
                // animation has started; the Runnable reads the listener field when it fires, not
                // when the click happened.
                lockView(navLeftImage);
                // new Handler() binds to the looper of the thread delivering the click, the UI
                // thread, so the delayed work runs there too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNavLeftClick();
                    }
                }, 300);
            } else if (v.equals(navRightImage)) {
                // The right button notifies at once and is locked only to absorb repeat taps,
                // becoming clickable again after 300 ms.
                lockView(navRightImage);
                listener.onNavRightClick();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navRightImage.setClickable(true);
                    }
                }, 300);
            } else if (v.equals(navText1)) {
                // The two text buttons are not locked, so every tap on them is delivered.
                listener.onText1Click();
            } else if (v.equals(navText2)) {
                listener.onText2Click();
            } else if (v.equals(navRightText)) {
                // The right text uses the same immediate callback and 300 ms lock as the right
                // image and also reports through onNavRightClick, so a listener cannot tell the
                // two apart.
                lockView(navRightText);
                listener.onNavRightClick();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navRightText.setClickable(true);
                    }
                }, 300);
            }
        }
    };

    /**
     * set a listener for the navigation bar
     */
    public void setNavigationBarListener(NavigationBarListener listener) {
        // Stores the listener and wires the shared handler onto every control the layout provides;
        // calling again replaces the listener, and passing null keeps the handlers attached but
        // makes them ignore clicks.
        this.listener = listener;

        if (this.navLeftImage != null) {
            this.navLeftImage.setOnClickListener(clickListener);
        }
        if (this.navRightImage != null) {
            this.navRightImage.setOnClickListener(clickListener);
        }
        if (this.navText1 != null) {
            this.navText1.setOnClickListener(clickListener);
        }
        if (this.navText2 != null) {
            this.navText2.setOnClickListener(clickListener);
        }
        if (this.navRightText != null) {
            this.navRightText.setOnClickListener(clickListener);
        }
    }

    /**
     * Interface definition for a callback to be invoked when the buttons in the
     * navigation bar is clicked.
     */
    public interface NavigationBarListener {
        void onNavLeftClick();

        void onNavRightClick();

        void onText1Click();

        void onText2Click();
    }
}
