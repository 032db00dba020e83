/*
 * Activity that pages through images full screen, one ZoomImageView per page, with an "n / total"
 * indicator for URL lists. onCreate reads the URL list and start index from the extras and the
 * bitmap list from ImageCache, then sets the layout. With URLs it sets needsNetwork and leaves the
 * adapter detached until onNetworkReady, which attaches it, moves to the start page and registers
 * the page listener that onPause removes. With bitmaps only, it attaches the adapter at once. A
 * single tap or the back key closes the activity.
 */
package com.tortavia.cling.util.imagepreview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.baseactivity.ClingGestureActivity;

import app.util2.ClingCommonUtil;
import app.util2.ImageCache;

import app.net.ResponseListener;
import app.net.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;

/**
 * Full-screen pager of images, taken from a URL list in the intent extras or from bitmaps handed
 * over through ImageCache. URLs take precedence when both exist.
 */
public class ImagePreview extends ClingGestureActivity {



    private final String tag = ImagePreview.class.getSimpleName();
    private ArrayList imageUrls = null;
    private ArrayList bitmaps=null;
    /**
     * The start page stays 0 unless the "imageindex" extra lies strictly between 0 and the URL
     * count, so 5 with three URLs is ignored.
     */
    private int currentIndex = 0;
    /**
     * Sized in onCreate to the active source's count and indexed by page position, so destroyItem
     * can find each page's view.
     */
    private ImageView[] imageViews;
    private ViewPager viewPager;

    // pager adapter
    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {

            // An empty URL list falls through to the bitmaps rather than hiding them.
            if (imageUrls != null && imageUrls.size() > 0) {
                return imageUrls.size();
            }
            if (bitmaps != null)
            {
                return bitmaps.size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * 创建并返回要滑动的View
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page gets a fresh zoom view. URL pages show progress and load asynchronously,
            // and the result arrives at downloadListener.
            ZoomImageView iv = new ZoomImageView(getApplicationContext());
            iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            iv.setBackgroundColor(Color.BLACK);

            if (imageUrls != null && imageUrls.size() > 0) {
                showDefaultProgress();
                String url= ClingCommonUtil.stripSizeSuffix((String)imageUrls.get(position));
                loadImageAsync(iv,url,downloadListener, false, false, Color.BLACK);
            } else if (bitmaps != null) {
                iv.setImageBitmap((Bitmap)bitmaps.get(position));
            }

            container.addView(iv);
            imageViews[position] = iv;

            return iv;
        }

        /**
         * 销毁预加载以外的view对象
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view recorded for this position, which is the same object
            // instantiateItem returned for it.
            container.removeView(imageViews[position]);
        }
    };

    /**
     * Shows a one-based position over the URL count, so index 2 of 5 reads "3 / 5". An empty list
     * leaves the text unchanged.
     */
    private void updateIndicator(int index)
    {
        TextView textView = findViewById(R.id.idxIndicator);
        int total  = imageUrls.size();
        if (total >0) {
            textView.setText(String.format("%d / %d",index + 1,total));
        }
    }

    /**
     * The adapter must be attached before setCurrentItem, which ViewPager ignores while it has no
     * adapter.
     */
    @Override
    protected void onNetworkReady() {
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);
        updateIndicator(currentIndex);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    // 滑动监听
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int index) {
            updateIndicator(index);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.enableTag(tag);
    // Bitmaps left in ImageCache by the caller; cleared in onDestroy.
    bitmaps = ImageCache.getInstance().entries;
    Intent intent = this.getIntent();
    if (intent != null) {
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        imageUrls = bundle.getStringArrayList("imagelist");
        if (imageUrls != null) {
          // getInt yields 0 when the extra is absent, which matches the default page.
          int pos = bundle.getInt("imageindex");
          if ((pos > 0) && (pos < imageUrls.size()))
            currentIndex = pos;
        }
      }
    }

    if (bitmaps == null) {
      // onCreate keeps running after closeActivity, so the layout below is still set.
      if (imageUrls == null || imageUrls.size() <= 0) {
        closeActivity();
      }
    }

    launchingActivity = true;
      setContentView(R.layout.hic_viewpager_main);
      viewPager = findViewById(R.id.idxViewpager);

      if (imageUrls != null && imageUrls.size() > 0) {
        LogUtil.logInfo(tag, "img size: %d, url:%s", imageUrls.size(), imageUrls.get(0));
          imageViews = new ImageView[imageUrls.size()];
          needsNetwork = true;
      }
      else {
        if (bitmaps != null && bitmaps.size() > 0) {
          // Before its first layout, ViewPager creates no pages in setAdapter, so allocating
          // imageViews on the next line still comes first. This path sets up no indicator or page
          // listener.
          viewPager.setAdapter(pagerAdapter);

          imageViews = new ImageView[bitmaps.size()];
        }
      }

  }

  @Override
  public void onDestroy() {
    // Only an activity that picked up the shared list clears it, so the next preview sees no
    // bitmaps unless the caller supplies new ones.
    if (bitmaps != null) {
      ImageCache.getInstance().entries = null;
    }
    super.onDestroy();
  }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes through closeActivity and consumes the key, so super.onKeyDown is not
        // reached for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

  /**
   * Only the file-download and failure callbacks act. Both dismiss the loading progress, and the
   * other callbacks ignore their input.
   */
  private ResponseListener downloadListener = new ResponseListener() {

    @Override
    public void onResponse(ServerRequest request, String response) {

    }

    @Override
    public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
      return false;
    }

    @Override
    public boolean onResponse(ServerRequest request, HashMap response) {
      return false;
    }

    @Override
    public void onFileDownloadResponse(ServerRequest request, Object map) {
      dismissProgressAsync();
      createImageView(request.url, map);
    }

    @Override
    public void onNetworkFailed(ServerRequest request, Object errorMsg) {
      dismissProgressAsync();
    }
  };

  @Override
  public boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2,
      float paramFloat1, float paramFloat2) {
    return false;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    closeActivity();
    return false;
  }

    @Override
    public void onPause() {
        // Pairs with the registration in onNetworkReady. The null check covers a pager that was
        // never found.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        super.onPause();
    }
}
