/*
 * Builds a summary panel of today's heart-rate data by adding child views, in code, to a
 * RelativeLayout that the hosting activity already holds. The constructor stores the context as
 * the activity and calls buildHeartRateViews straight away, so the target layout must be findable
 * through that activity at that moment. The build first asks DatabaseHelper for the day's average
 * rate and for the time spent in three rate bands. It then places a title row, a divider, the
 * average, and one row per band: a bullet, a label, an hours:minutes total and a bar scaled
 * against the largest band.
 */
package com.tortavia.cling.charts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.DateUtils;
import app.util.DisplayUtils;

import cling.db.DatabaseHelper;

/**
 * The view overrides no drawing; all visible output is the set of sibling views it adds to the
 * activity's layout.
 */
public class TodayAnalysisHeart extends View {
   /**
    * Set once in the constructor from the cast context; buildHeartRateViews uses it only to find
    * the layout that receives the new views.
    */
   Activity activity;

   /**
    * Scales by screen density and adds 0.5 before the int cast, which rounds positive values to
    * the nearest pixel: 44 dp at density 2.0 gives 88.5, which becomes 88.
    */
   public int dpToPx(Context context, float dp) {
      Resources r = context.getResources();
      return (int)(dp * r.getDisplayMetrics().density + 0.5F);
   }

   /**
    * Reads all data before creating any view, so every bar can be scaled against the same largest
    * total. Each call adds a fresh set of views and never removes earlier ones.
    */
   public void buildHeartRateViews() {
  	  DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        long time = System.currentTimeMillis()/1000;
        long beginTime = DateUtils.getDayBeginSeconds(time);
        // The query window runs from the value DateUtils returns for the current epoch second to
        // exactly 86400 s, one 24-hour span, after it.
        long endTime = beginTime + 86400;
  	  // The result is shown unchanged as the headline number.
  	  int nAverageHeartRate = databaseHelper.getAverageHeartRate(beginTime, endTime);
      // The helper counts minutes and returns them as seconds (times 60). A full day is 1440
      // minutes, or 86400 s, which fits easily in an int.
      int nLowRangeSeconds = (int) databaseHelper.countHeartRateMinutesBetween(beginTime, endTime, 1, 60);
      // Starts the running maximum at zero or above, so the largest total used to scale the bars
      // is never negative.
      int nBiggestHeartRangeSeconds = nLowRangeSeconds > 0 ? nLowRangeSeconds : 0;
      // The three calls pass the bounds 1–60, 61–119 and 120–150 to the helper, which does the
      // band test itself.
      int nNormalRangeSeconds = (int) databaseHelper.countHeartRateMinutesBetween(beginTime, endTime, 61, 119);
      nBiggestHeartRangeSeconds = nNormalRangeSeconds > nBiggestHeartRangeSeconds ? nNormalRangeSeconds : nBiggestHeartRangeSeconds;
      int nHighRangeSeconds  = (int) databaseHelper.countHeartRateMinutesBetween(beginTime, endTime, 120, 150);
      nBiggestHeartRangeSeconds = nHighRangeSeconds > nBiggestHeartRangeSeconds ? nHighRangeSeconds : nBiggestHeartRangeSeconds;

      // Every horizontal position below is measured against the full display width in pixels, not
      // the parent's width, so the layout assumes the panel spans the screen.
      int displayWidth = DisplayUtils.getDisplayMetrics().widthPixels;
      int dbHeartRateStatistics_Republish = R.id.dbHeartRateStatistics_Republish;
      // All views built below are added to this layout. Being a RelativeLayout, it places each
      // child purely by its left and top margins, so later views can overlap earlier ones.
      RelativeLayout mainView = (RelativeLayout)activity.findViewById(dbHeartRateStatistics_Republish);
      LinearLayout titleSubLayout = new LinearLayout(this.getContext());
      LinearLayout.LayoutParams titleSubLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(getContext(), 44 ) );
      LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams( dpToPx(getContext(), 25), dpToPx(getContext(), 25));
      // Icon (25 dp), gap (20 dp) and text (100 dp) add up to 145 dp. Starting the icon 60 dp left
      // of the centre places the row's middle roughly on the screen centre.
      imgParams.setMarginStart(displayWidth / 2 - dpToPx(getContext(), 60));
      imgParams.gravity = Gravity.CENTER_VERTICAL;

      ImageView imageView = new ImageView(this.getContext());
      imageView.setImageResource( R.drawable.cl_2v7_icn_hr );
      titleSubLayout.addView( imageView, imgParams );
      LinearLayout.LayoutParams txtsubtitleParam2 = new LinearLayout.LayoutParams( dpToPx(getContext(), 100),
         dpToPx(getContext(), 25)  );
      txtsubtitleParam2.leftMargin = dpToPx(getContext(), 20);
      txtsubtitleParam2.gravity = Gravity.CENTER_VERTICAL;

      TextView txtsubtitle = new TextView(this.getContext());
      txtsubtitle.setText(getContext().getString(R.string.label_heart_rate));
      txtsubtitle.setTextColor( 0xff000000 );
      txtsubtitle.setTextSize( 15 );
      txtsubtitle.setGravity(Gravity.CENTER_VERTICAL);

      titleSubLayout.addView( txtsubtitle, txtsubtitleParam2 );

      // The title row has no top margin, so it fills the first 44 dp. That is why the divider and
      // later rows use top margins of 44 dp or more.
      mainView.addView( titleSubLayout, titleSubLayoutParams );

      // create divide view
      RelativeLayout.LayoutParams imgViewLine1Params = new RelativeLayout.LayoutParams( displayWidth - dpToPx( getContext(), 20 ),
         dpToPx( getContext(), 1 ) );
      // A width of display minus 20 dp with a 10 dp left margin leaves a 10 dp gap at each side of
      // the one-pixel-tall grey line.
      imgViewLine1Params.leftMargin = dpToPx(getContext(), 10);
      imgViewLine1Params.topMargin = dpToPx(getContext(), 44 );
      ImageView imgViewLine = new ImageView(getContext());
      imgViewLine.setBackgroundColor( Color.argb(255, 204, 204, 204 ));
      mainView.addView(imgViewLine, imgViewLine1Params );

      RelativeLayout.LayoutParams textViewDoubleHeartRateViewParam = new RelativeLayout.LayoutParams( dpToPx( getContext(), 120),  dpToPx( getContext(), 35) );
      textViewDoubleHeartRateViewParam.leftMargin = dpToPx(getContext(), 20);
      // Places the average 16 dp below the divider, on the same top line as the image at the
      // right.
      textViewDoubleHeartRateViewParam.topMargin = dpToPx(getContext(), 60);
      TextView textViewDoubleHeartRateView = new TextView(getContext());
      // Turns an average of 72 into the text "72 (bpm)".
      String strAverageHeartRate = String.format("%d (bpm)", nAverageHeartRate);
      textViewDoubleHeartRateView.setText(strAverageHeartRate );
      textViewDoubleHeartRateView.setTextColor( 0xff000000 );
      textViewDoubleHeartRateView.setTextSize( 20 );
      textViewDoubleHeartRateView.setGravity( Gravity.CENTER_VERTICAL );
      mainView.addView( textViewDoubleHeartRateView, textViewDoubleHeartRateViewParam );

      RelativeLayout.LayoutParams imageViewLogoViewParam = new RelativeLayout.LayoutParams( dpToPx( getContext(), 30),  dpToPx( getContext(), 30) );
      // An image 30 dp wide starting 50 dp from the right edge ends 20 dp before that edge, lining
      // up with the bars and time labels.
      imageViewLogoViewParam.leftMargin = displayWidth - dpToPx(getContext(), 50);
      imageViewLogoViewParam.topMargin = dpToPx(getContext(), 60);
      ImageView imageViewLogoView = new ImageView(getContext());
      imageViewLogoView.setImageResource( 2131232049 );
      mainView.addView( imageViewLogoView, imageViewLogoViewParam );

      // create bullet marker
      RelativeLayout.LayoutParams imgViewLine2Params = new RelativeLayout.LayoutParams( dpToPx( getContext(), 5 ),
         dpToPx( getContext(), 5 ) );
      imgViewLine2Params.leftMargin = dpToPx(getContext(), 20);
      // Each bullet sits 8 dp below its label's top. With a 20 dp label and a 5 dp bullet, that
      // puts the bullet near the label's vertical middle. The rows repeat at 70 dp steps: 120, 190
      // and 260.
      imgViewLine2Params.topMargin = dpToPx(getContext(), 128 );
      ImageView imgViewLine2 = new ImageView(getContext());
      imgViewLine2.setBackgroundColor( Color.argb(255, 204, 204, 204 ));
      mainView.addView(imgViewLine2, imgViewLine2Params );

      RelativeLayout.LayoutParams TextViewLabelHeartRateRange1ViewParam = new RelativeLayout.LayoutParams(
         dpToPx( getContext(), 200),  dpToPx( getContext(), 20) );
      TextViewLabelHeartRateRange1ViewParam.leftMargin = dpToPx(getContext(), 35);
      TextViewLabelHeartRateRange1ViewParam.topMargin = dpToPx(getContext(), 120);
      TextView TextViewLabelHeartRateRange1View = new TextView(getContext());
      // The bpm text in this label is a fixed string; it is not derived from the bounds passed to
      // the database query.
      TextViewLabelHeartRateRange1View.setText(getContext().getString(R.string.label_lighter_activities) + " (75~100 bpm)");
      TextViewLabelHeartRateRange1View.setTextColor( 0xff000000 );
      TextViewLabelHeartRateRange1View.setTextSize( 10 );
      TextViewLabelHeartRateRange1View.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_START );
      TextViewLabelHeartRateRange1View.setGravity( Gravity.CENTER_VERTICAL );
      mainView.addView( TextViewLabelHeartRateRange1View, TextViewLabelHeartRateRange1ViewParam );

      RelativeLayout.LayoutParams TextViewLabelTimeRange1ViewParam = new RelativeLayout.LayoutParams(   dpToPx( getContext(), 80),  dpToPx( getContext(), 20) );
      // 80 dp wide starting 100 dp from the right edge, so the right-aligned text ends 20 dp
      // before the edge, level with the bar's right end.
      TextViewLabelTimeRange1ViewParam.leftMargin = displayWidth - dpToPx(getContext(), 100);
      TextViewLabelTimeRange1ViewParam.topMargin = dpToPx(getContext(), 120);
      TextView TextViewLabelTimeRange1View = new TextView(getContext());
      // For a non-negative total, floor of the float division equals integer division: 5430 s
      // gives floor(1.508) = 1 hour.
      int hour = (int) Math.floor(nLowRangeSeconds / 3600.0f);
      // The remainder after whole hours, in whole minutes: 5430 - 3600 = 1830 s, and 1830 / 60 =
      // 30, so the label reads "1:30".
      int minute = (nLowRangeSeconds - hour * 3600) / 60;
      // The unit hint is built from two localized strings, so it follows the device language while
      // the digits come from String.format.
      String strTextViewLabelTimeRange1View = String.format("%d:%d (", hour, minute) + getContext().getString(R.string.label_hours) + ":" + getContext().getString(R.string.label_minutes) + ")";
      TextViewLabelTimeRange1View.setText(strTextViewLabelTimeRange1View );
      TextViewLabelTimeRange1View.setTextColor( 0xff000000 );
      TextViewLabelTimeRange1View.setTextSize( 10 );
      TextViewLabelTimeRange1View.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
      mainView.addView( TextViewLabelTimeRange1View, TextViewLabelTimeRange1ViewParam );

      // Bars start 20 dp in and are display width minus 40 dp wide, leaving 20 dp on both sides.
      RelativeLayout.LayoutParams progressBarHeartRange1ViewParam = new RelativeLayout.LayoutParams(   displayWidth - dpToPx( getContext(), 40),  dpToPx( getContext(), 15) );
      progressBarHeartRange1ViewParam.leftMargin = dpToPx(getContext(), 20);
      progressBarHeartRange1ViewParam.topMargin = dpToPx(getContext(), 150);
      // The horizontal progress style makes setMax and setProgress draw a filled bar. The drawable
      // set next replaces that style's default look.
      ProgressBar progressBarHeartRange1View  = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
      progressBarHeartRange1View.setMax( 100 );
      progressBarHeartRange1View.setProgressDrawable( getContext().getResources().getDrawable(R.drawable.progress_heart_bar_green) );
      // When all three totals are zero, every bar is set to zero instead of computing a ratio with
      // a zero divisor.
      if(nBiggestHeartRangeSeconds == 0)
      {
         progressBarHeartRange1View.setProgress( 0 );
      }
      else
      {
         // Scales against the largest band, not the day, so the biggest band always fills the
         // whole bar. With totals 1800, 3600 and 900, the bars read 50, 100 and 25. The float
         // result is truncated by the cast, so 1000/3000 gives 33, not 33.33.
         progressBarHeartRange1View.setProgress( (int)((nLowRangeSeconds * 1.0f / nBiggestHeartRangeSeconds) * 100) );
      }
      mainView.addView( progressBarHeartRange1View, progressBarHeartRange1ViewParam );

      // create bullet marker
      RelativeLayout.LayoutParams imgViewLine3Params = new RelativeLayout.LayoutParams( dpToPx( getContext(), 5 ),
         dpToPx( getContext(), 5 ) );
      imgViewLine3Params.leftMargin = dpToPx(getContext(), 20);
      imgViewLine3Params.topMargin = dpToPx(getContext(), 198 );
      ImageView imgViewLine3 = new ImageView(getContext());
      imgViewLine3.setBackgroundColor( Color.argb(255, 204, 204, 204 ));
      mainView.addView(imgViewLine3, imgViewLine3Params );

      RelativeLayout.LayoutParams TextViewLabelHeartRateRange2ViewParam = new RelativeLayout.LayoutParams(
         dpToPx( getContext(), 200),  dpToPx( getContext(), 20) );
      TextViewLabelHeartRateRange2ViewParam.leftMargin = dpToPx(getContext(), 35);
      TextViewLabelHeartRateRange2ViewParam.topMargin = dpToPx(getContext(), 190);
      TextView TextViewLabelHeartRateRange2View = new TextView(getContext());
      TextViewLabelHeartRateRange2View.setText( getContext().getString(R.string.label_light_activities) + " (90~125 bpm)");
      TextViewLabelHeartRateRange2View.setTextColor( 0xff000000 );
      TextViewLabelHeartRateRange2View.setTextSize( 10 );
      TextViewLabelHeartRateRange2View.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_START );
      TextViewLabelHeartRateRange2View.setGravity( Gravity.CENTER_VERTICAL );
      mainView.addView( TextViewLabelHeartRateRange2View, TextViewLabelHeartRateRange2ViewParam );

      RelativeLayout.LayoutParams TextViewLabelTimeRange2ViewParam = new RelativeLayout.LayoutParams(   dpToPx( getContext(), 80),  dpToPx( getContext(), 20) );
      TextViewLabelTimeRange2ViewParam.leftMargin = displayWidth - dpToPx(getContext(), 100);
      TextViewLabelTimeRange2ViewParam.topMargin = dpToPx(getContext(), 190);
      TextView TextViewLabelTimeRange2View = new TextView(getContext());
      // Reuses the hour and minute variables from the first row; both are fully overwritten before
      // use, so nothing carries over.
      hour = (int) Math.floor(nNormalRangeSeconds / 3600.0f);
      minute = (nNormalRangeSeconds - hour * 3600) / 60;
      String strTextViewLabelTimeRange2View = String.format("%d:%d (", hour, minute) + getContext().getString(R.string.label_hours) + ":" + getContext().getString(R.string.label_minutes) + ")";
      TextViewLabelTimeRange2View.setText( strTextViewLabelTimeRange2View );
      TextViewLabelTimeRange2View.setTextColor( 0xff000000 );
      TextViewLabelTimeRange2View.setTextSize( 10 );
      TextViewLabelTimeRange2View.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL  );
      mainView.addView( TextViewLabelTimeRange2View, TextViewLabelTimeRange2ViewParam );

      RelativeLayout.LayoutParams progressBarHeartRange2ViewParam = new RelativeLayout.LayoutParams(   displayWidth - dpToPx( getContext(), 40),  dpToPx( getContext(), 15) );
      progressBarHeartRange2ViewParam.leftMargin = dpToPx(getContext(), 20);
      progressBarHeartRange2ViewParam.topMargin = dpToPx(getContext(), 220);
      ProgressBar progressBarHeartRange2View  = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
      progressBarHeartRange2View.setMax( 100 );
      progressBarHeartRange2View.setProgressDrawable( getContext().getResources().getDrawable(R.drawable.progress_heart_bar_yellow) );
      if(nBiggestHeartRangeSeconds == 0)
      {
         progressBarHeartRange2View.setProgress( 0 );
      }
      else
      {
         // Same scaling as the first bar. This row's total, 3600 in the example, is the largest,
         // so it fills the bar at 100.
         progressBarHeartRange2View.setProgress( (int)((nNormalRangeSeconds * 1.0f / nBiggestHeartRangeSeconds) * 100) );
      }
      mainView.addView( progressBarHeartRange2View, progressBarHeartRange2ViewParam );

      // create bullet marker
      RelativeLayout.LayoutParams imgViewLine4Params = new RelativeLayout.LayoutParams( dpToPx( getContext(), 5 ),
         dpToPx( getContext(), 5 ) );
      imgViewLine4Params.leftMargin = dpToPx(getContext(), 20);
      imgViewLine4Params.topMargin = dpToPx(getContext(), 268 );
      ImageView imgViewLine4 = new ImageView(getContext());
      imgViewLine4.setBackgroundColor( Color.argb(255, 204, 204, 204 ));
      mainView.addView(imgViewLine4, imgViewLine4Params );

      RelativeLayout.LayoutParams TextViewLabelHeartRateRange3ViewParam = new RelativeLayout.LayoutParams(
         dpToPx( getContext(), 200),  dpToPx( getContext(), 20) );
      TextViewLabelHeartRateRange3ViewParam.leftMargin = dpToPx(getContext(), 35);
      TextViewLabelHeartRateRange3ViewParam.topMargin = dpToPx(getContext(), 260);
      TextView TextViewLabelHeartRateRange3View = new TextView(getContext());
      TextViewLabelHeartRateRange3View.setText(getContext().getString(R.string.label_brisk_activities) + " (110~150 bpm)");
      TextViewLabelHeartRateRange3View.setTextColor( 0xff000000 );
      TextViewLabelHeartRateRange3View.setTextSize( 10 );
      TextViewLabelHeartRateRange3View.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_START );
      TextViewLabelHeartRateRange3View.setGravity( Gravity.CENTER_VERTICAL );
      mainView.addView( TextViewLabelHeartRateRange3View, TextViewLabelHeartRateRange3ViewParam );

      RelativeLayout.LayoutParams TextViewLabelTimeRange3ViewParam = new RelativeLayout.LayoutParams(   dpToPx( getContext(), 80),  dpToPx( getContext(), 20) );
      TextViewLabelTimeRange3ViewParam.leftMargin = displayWidth - dpToPx(getContext(), 100);
      TextViewLabelTimeRange3ViewParam.topMargin = dpToPx(getContext(), 260);
      TextView TextViewLabelTimeRange3View = new TextView(getContext());
      // Third reuse of the same hours:minutes split, here for the highest band.
      hour = (int) Math.floor(nHighRangeSeconds / 3600.0f);
      minute = (nHighRangeSeconds - hour * 3600) / 60;
      String strTextViewLabelTimeRange3View = String.format("%d:%d (", hour, minute) + getContext().getString(R.string.label_hours) + ":" + getContext().getString(R.string.label_minutes) + ")";
      TextViewLabelTimeRange3View.setText( strTextViewLabelTimeRange3View );
      TextViewLabelTimeRange3View.setTextColor( 0xff000000 );
      TextViewLabelTimeRange3View.setTextSize( 10 );
      TextViewLabelTimeRange3View.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL  );
      mainView.addView( TextViewLabelTimeRange3View, TextViewLabelTimeRange3ViewParam );

      RelativeLayout.LayoutParams progressBarHeartRange3ViewParam = new RelativeLayout.LayoutParams(   displayWidth - dpToPx( getContext(), 40),  dpToPx( getContext(), 15) );
      progressBarHeartRange3ViewParam.leftMargin = dpToPx(getContext(), 20);
      progressBarHeartRange3ViewParam.topMargin = dpToPx(getContext(), 290);
      ProgressBar progressBarHeartRange3View  = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
      progressBarHeartRange3View.setMax( 100 );
      progressBarHeartRange3View.setProgressDrawable( getContext().getResources().getDrawable(R.drawable.progress_heart_bar_red) );
      if(nBiggestHeartRangeSeconds == 0)
      {
         progressBarHeartRange3View.setProgress( 0 );
      }
      else
      {
         // Gets the same scaling as the other two bars, so all three stay comparable on one scale.
         progressBarHeartRange3View.setProgress( (int)((nHighRangeSeconds * 1.0f / nBiggestHeartRangeSeconds) * 100) );
      }
      mainView.addView( progressBarHeartRange3View, progressBarHeartRange3ViewParam );

   }

   public TodayAnalysisHeart(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
      // The context must be an Activity, or this cast throws ClassCastException when the view is
      // inflated.
      this.activity = (Activity)context;
      
      // The panel is built during construction, before this view is measured or attached, which is
      // why the build relies on the activity and the display size rather than on this view's own
      // size.
      this.buildHeartRateViews();
   }
}
