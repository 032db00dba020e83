/*
 * Shows today's health values as tiles in a two-column grid inside a scroll view, one
 * ClingTodayHealthInfoItemView per integer item type from 0 to 22. onCreate reads the open flags
 * from the feature mask, builds itemOrder from the stored order filtered by per-type visibility
 * checks, creates and positions the tiles by slot index, and draws grid lines. itemOrder is the
 * shared state: its index is the grid slot, and most helpers go slot → type → tile through it. In
 * edit mode, tapping a tile's edit control opens or closes that item and moves it, and long-press
 * then drag on the container moves an open tile to another slot. Leaving edit mode sends the open
 * set as a bit mask; the profile responses then save the order and rebind the tiles, while outside
 * edit mode a tap opens a detail screen.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.StatCalculator;

import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;
import app.util2.TimeFormat;
import app.util2.ViewAnimations;

import com.tortavia.cling.baseview.ClingTodayHealthInfoItemView;
import com.tortavia.cling.baseview.ClingTouchScrollview;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.basictiles.SportsStatisticsActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.gps.db.WeightRecordDao;
import app.health.model.UserRank;
import app.model2.MemberProfile;
import app.model2.HealthRecord;
import app.model2.UserProfile;
import app.model2.WeightData;

import app.net.ResponseListener;
import app.net.ServerRequest;

import cling.db.DatabaseHelper;

public class NewTodayHealthInfoMainActivity extends ClingFinalBaseActivity {
   private static final String TAG = "NewTodayHealthInfoMainActivity";
   /**
    * One tile field per item type, as the switch statements map them: calorie 0, distance 1, steps
    * 2, duration 3, sleep 4, uv 6, voc 9, item15 15, pressure 16, weight 20, bmi 22. A field stays
    * null when createItemViews' check for that type fails, which is why every loop over the tiles
    * tests for null first.
    */
   private ClingTodayHealthInfoItemView calorieItemView;
   private ClingTodayHealthInfoItemView distanceItemView;
   private ClingTodayHealthInfoItemView bmiItemView;
   private ClingTodayHealthInfoItemView durationItemView;
   private ClingTodayHealthInfoItemView sleepItemView;
   private ClingTodayHealthInfoItemView stepsItemView;
   private ClingTodayHealthInfoItemView uvItemView;
   private ClingTodayHealthInfoItemView vocItemView;
   private ClingTodayHealthInfoItemView item15View;
   private ClingTodayHealthInfoItemView pressureItemView;
   private ClingTodayHealthInfoItemView weightItemView;
   /**
    * Finger movement in raw screen pixels since the previous move event; it is added to the
    * dragged tile's left and top.
    */
   private int deltaX;
   private int deltaY;
   /**
    * Tile picked on ACTION_DOWN when its type is open, cleared on up or cancel; a long click
    * starts a drag only while this is set.
    */
   private View draggedView;
   /**
    * Turned off by an edit click and back on by the task posted 410 ms later, so a second toggle
    * cannot start while the previous reorder is still animating.
    */
   private boolean itemEditAllowed;
   private HealthRecord todayData;
   /**
    * True from the long click until the next up or cancel; only then do move events reposition
    * draggedView instead of scrolling.
    */
   private boolean dragging;
   private int lastTouchX;
   private int lastTouchY;
   /**
    * Last animation loaded by startItemAnimations, shared by every tile; exitEditMode cancels it.
    */
   private Animation itemAnimation;
   /**
    * Created at the end of onCreate; it runs the delayed animation restarts after edit clicks and
    * drops.
    */
   private Handler delayHandler;
   /**
    * Tile height, margin and width in dp; every use converts them with DisplayUtils.dpToPx before
    * working in pixels.
    */
   private int itemHeight = 125;
   private int itemMargin = 15;
   private int itemWidth = 150;
   /**
    * Item types (Integer) in slot order: index i is grid slot i, two slots per row. Each type may
    * appear at most once, which addItemIfVisible enforces, because applyItemOrder and
    * findNearestSlot match tiles by type.
    */
   private ArrayList itemOrder;
   /**
    * Display width in pixels, set in onCreate before any tile is placed; half of it is one
    * column's width.
    */
   private int screenWidth2;
   /**
    * Open item types. loadItemOrder fills it, and each edit click rebuilds it in ascending type
    * order, not slot order. Its size limits the slots a drop may land on.
    */
   ArrayList openIndexes;
   private UserRank dayData;
   /**
    * createDividers overwrites this for each horizontal line it makes, so only the last line is
    * kept here and later colour changes reach that line alone.
    */
   private View horizontalDivider;
   private View verticalDivider;
   /**
    * Open state per item type, indexed directly by type, so the length 23 must stay above the
    * largest type used, 22.
    */
   private boolean[] openFlags;
   /**
    * Current time in seconds, taken once at construction.
    */
   private long todayTimestamp;
   /**
    * Start of that day in seconds, from DateUtils.getDayBeginSeconds; every lookup of the day
    * totals uses it, and nothing in this class changes it afterwards.
    */
   private long todayStartTime;
   private boolean refreshing;
   /**
    * Message code shared by the chart response, which sends it, and refreshHandler, which reacts
    * only to it.
    */
   private int refreshWhat;
   /**
    * Layout holding the tiles and dividers; null until createItemViews finds it, and
    * createDividers needs it.
    */
   private RelativeLayout itemContainer;
   private boolean editMode;
   private ResponseListener dataCallback;
   /**
    * Slot under the last ACTION_DOWN, possibly out of range; it is the slot that a drop moves
    * from.
    */
   private int dragIndex;

   /**
    * Cache key under which the data/extend response map is saved.
    */
   private String getExtendDataKey() {
      return "MainActivity_EXTEND_DATA";
   }

   public NewTodayHealthInfoMainActivity() {
      // Only plain state and listeners are set up here; views, the display width and delayHandler
      // come later in onCreate.
      this.openFlags = new boolean[23];
      this.openIndexes = new ArrayList();
      this.todayTimestamp = DateUtils.getNowMillis() / 1000L;
      this.todayStartTime = DateUtils.getDayBeginSeconds(this.todayTimestamp);
      this.refreshing = false;
      this.refreshWhat = 9999;
      this.itemContainer = null;
      this.itemOrder = new ArrayList();
      this.editMode = false;
      // One listener for every request this screen makes; each response is routed by the URL
      // prefix after ClingNetWorkService.mServerBaseUrl.
      this.dataCallback = new ResponseListener() {
         @Override
         public void onFileDownloadResponse(ServerRequest request, Object tag) {
            LogUtil.logInfo(NewTodayHealthInfoMainActivity.TAG, "onFileDownloadResponse(), url: %s", request.url);
            // Only URLs that ImageLoader accepts as cacheable avatars lead to an image view.
            if(ImageLoader.isCacheableAvatar(request.url)) {
               NewTodayHealthInfoMainActivity.this.createImageView(request.url, tag);
            }

         }

         @Override
         public void onNetworkFailed(ServerRequest request, Object tag) {
            // When either profile request fails, a toast is shown and the tiles are rebound from
            // local data. The view work goes through runOnUiThread, so it runs on the main thread
            // whatever thread the callback arrives on.
            if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit") || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
               NewTodayHealthInfoMainActivity.this.showToast(2131822663);
               NewTodayHealthInfoMainActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     NewTodayHealthInfoMainActivity.this.refreshItems();
                  }
               });
            }

            // Runs for every failed request, not only the profile ones.
            NewTodayHealthInfoMainActivity.this.showErrorMessage(tag);
         }

         @Override
         public void onResponse(ServerRequest request, String response) {
         }

         @Override
         public boolean onResponse(ServerRequest request, HashMap map) {
            // The chart map is only logged; a message with refreshWhat goes to refreshHandler,
            // which reloads the day totals through DisplayUtils.
            if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")) {
               LogUtil.logInfo(NewTodayHealthInfoMainActivity.TAG, "map is " + map);
               Message message = NewTodayHealthInfoMainActivity.this.refreshHandler.obtainMessage();
               message.what = NewTodayHealthInfoMainActivity.this.refreshWhat;
               NewTodayHealthInfoMainActivity.this.refreshHandler.sendMessage(message);
            } else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/extend?")) {
               LogUtil.logInfo(NewTodayHealthInfoMainActivity.TAG, "data/extend map is " + map.toString());
               // The map is cached under getExtendDataKey before it is parsed into dayData.
               NewTodayHealthInfoMainActivity.this.saveCache(getExtendDataKey(), map);
               NewTodayHealthInfoMainActivity.this.loadExtendData(map);
            } else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
               // An edit acknowledgement only triggers a profile fetch; the save-and-rebind
               // happens in the user/profile/get branch once that reply arrives.
               NewTodayHealthInfoMainActivity.this.refetchUserProfile(NewTodayHealthInfoMainActivity.this.dataCallback);
            } else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
               NewTodayHealthInfoMainActivity.this.dismissProgressAsync();
               LogUtil.logInfo(NewTodayHealthInfoMainActivity.TAG, "onResponse user/profile/get map is " + map.toString());
               // The local order is stored, and the toast shown, only when the order is non-empty.
               if(NewTodayHealthInfoMainActivity.this.itemOrder != null && NewTodayHealthInfoMainActivity.this.itemOrder.size() > 0) {
                  ClingSharedPreferenceUtil.getInstance().saveTodayHealthInfoOrder(NewTodayHealthInfoMainActivity.this.itemOrder);
                  NewTodayHealthInfoMainActivity.this.showToast(2131822664);
               }

               NewTodayHealthInfoMainActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     NewTodayHealthInfoMainActivity.this.refreshItems();
                  }
               });
            } else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "member/info?")) {
               LogUtil.logInfo(NewTodayHealthInfoMainActivity.TAG, "onResponse of member/info Map is " + map.toString());
               // The "data" submap is parsed into a UserProfile, and only its signupTime is copied
               // into the shared member profile.
               UserProfile profile = new UserProfile((HashMap)map.get("data"));
               DeviceState.getInstance().getSharedHelper().signupTime = profile.signupTime;
            }

            // Every branch returns false.
            return false;
         }

         @Override
         public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
         }
      };
      // Handler() with no Looper argument handles messages on the thread that constructed the
      // activity.
      this.refreshHandler = new Handler() {
         @Override
         public void handleMessage(Message message) {
            super.handleMessage(message);
            if(message.what == NewTodayHealthInfoMainActivity.this.refreshWhat) {
               LogUtil.logInfo(NewTodayHealthInfoMainActivity.TAG, "handler get the refreshing message");
               // Reloads today's totals. When there are none, a new record with zero totals is
               // used, so later reads of todayData do not see null.
               NewTodayHealthInfoMainActivity.this.todayData = DisplayUtils.getDayTotalData(NewTodayHealthInfoMainActivity.this.todayStartTime);
               if(NewTodayHealthInfoMainActivity.this.todayData == null) {
                  NewTodayHealthInfoMainActivity.this.todayData = new HealthRecord();
                  NewTodayHealthInfoMainActivity.this.todayData.sleepTotal = 0;
                  NewTodayHealthInfoMainActivity.this.todayData.stepTotal = 0;
                  NewTodayHealthInfoMainActivity.this.todayData.caloriesTotal = 0.0D;
                  NewTodayHealthInfoMainActivity.this.todayData.distanceTotal = 0;
                  NewTodayHealthInfoMainActivity.this.todayData.heartRate = 0;
                  NewTodayHealthInfoMainActivity.this.todayData.skinTemperature = 0.0F;
               }

               // Clears the flag that onNetworkReady checks before downloading the day totals.
               NewTodayHealthInfoMainActivity.this.refreshing = false;
            }

         }
      };
      this.itemEditAllowed = true;
      // Called with the tile's item type when a tile's edit control is tapped.
      this.editListener = new ClingTodayHealthInfoItemView.EditListener() {
         @Override
         public void onEditClick(int itemType) {
            if(NewTodayHealthInfoMainActivity.this.itemEditAllowed) {
               // Blocks further edit clicks until the delayed task below runs.
               NewTodayHealthInfoMainActivity.this.itemEditAllowed = false;
               // The grid lines are made transparent so the moving tiles are not drawn over lines.
               NewTodayHealthInfoMainActivity.this.verticalDivider.setBackgroundColor(Color.TRANSPARENT);
               NewTodayHealthInfoMainActivity.this.horizontalDivider.setBackgroundColor(Color.TRANSPARENT);
               int index = NewTodayHealthInfoMainActivity.this.indexOfItemType(itemType);
               if(index >= 0) {
                  // The order is built from the flag before it flips. A closed item is being
                  // opened and goes right after the last open tile; an open item is being closed
                  // and goes to the end. Example: order [2,3,0,4] with 2 and 3 open; tapping type
                  // 4 at index 3 gives target 2 and the order [2,3,4,0].
                  ArrayList order = NewTodayHealthInfoMainActivity.this.buildOrder(index, !NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
                  NewTodayHealthInfoMainActivity.this.applyItemOrder(order);
               }

               // After 410 ms the shared animation restarts on all tiles and edit clicks are
               // accepted again.
               NewTodayHealthInfoMainActivity.this.delayHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     NewTodayHealthInfoMainActivity.this.startItemAnimations();
                     NewTodayHealthInfoMainActivity.this.itemEditAllowed = true;
                  }
               }, 410L);
               // The flag flips only after the new order is built, because buildOrder read the old
               // value.
               NewTodayHealthInfoMainActivity.this.openFlags[itemType] = !NewTodayHealthInfoMainActivity.this.openFlags[itemType];
               // Only the tapped tile is restyled; types with no case here have no tile field.
               switch(itemType) {
               case 0:
                  NewTodayHealthInfoMainActivity.this.calorieItemView.applyItemStyle(itemType, NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
                  break;
               case 1:
                  NewTodayHealthInfoMainActivity.this.distanceItemView.applyItemStyle(itemType, NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
                  break;
               case 2:
                  NewTodayHealthInfoMainActivity.this.stepsItemView.applyItemStyle(itemType, NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
                  break;
               case 3:
                  NewTodayHealthInfoMainActivity.this.durationItemView.applyItemStyle(itemType, NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
                  break;
               case 4:
                  NewTodayHealthInfoMainActivity.this.sleepItemView.applyItemStyle(itemType, NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
                  break;
               case 6:
                  NewTodayHealthInfoMainActivity.this.uvItemView.applyItemStyle(itemType, NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
                  break;
               case 9:
                  NewTodayHealthInfoMainActivity.this.vocItemView.applyItemStyle(itemType, NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
                  break;
               case 15:
                  NewTodayHealthInfoMainActivity.this.item15View.applyItemStyle(itemType, NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
                  break;
               case 16:
                  NewTodayHealthInfoMainActivity.this.pressureItemView.applyItemStyle(itemType, NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
                  break;
               case 20:
                  NewTodayHealthInfoMainActivity.this.weightItemView.applyItemStyle(itemType, NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
                  break;
               case 22:
                  NewTodayHealthInfoMainActivity.this.bmiItemView.applyItemStyle(itemType, NewTodayHealthInfoMainActivity.this.openFlags[itemType]);
               }

               // Re-checks whether the last open tile must be locked now that the open count has
               // changed.
               NewTodayHealthInfoMainActivity.this.refreshLockedItems();
               // The list is rebuilt from the flags, so it ends up in ascending type order
               // whatever the slot order is.
               if(NewTodayHealthInfoMainActivity.this.openIndexes != null) {
                  NewTodayHealthInfoMainActivity.this.openIndexes.clear();
               }

               for(int i = 0; i < NewTodayHealthInfoMainActivity.this.openFlags.length; ++i) {
                  if(NewTodayHealthInfoMainActivity.this.openFlags[i]) {
                     NewTodayHealthInfoMainActivity.this.openIndexes.add(Integer.valueOf(i));
                  }
               }

               // Marks the content as changed through the base class; leaving edit mode with the
               // nav button sets it back to false.
               NewTodayHealthInfoMainActivity.this.setContentChanged(true);
            }

         }
      };
      // Taps reach this only outside edit mode, since setItemsEnabled(false) disables the tiles in
      // edit mode. Every tile except VOC and UV opens SportsStatisticsActivity with sportType
      // equal to its own item type and daytime set to now in seconds. VOC and UV open their own
      // screens.
      this.itemClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            LogUtil.logInfo(NewTodayHealthInfoMainActivity.TAG, "enter in onClick");
            Bundle bundle;
            if(view == NewTodayHealthInfoMainActivity.this.stepsItemView) {
               bundle = new Bundle();
               bundle.putInt("sportType", 2);
               bundle.putLong("daytime", DateUtils.getNowMillis() / 1000L);
               NewTodayHealthInfoMainActivity.this.openActivityWithBundle(SportsStatisticsActivity.class, bundle);
            } else if(view == NewTodayHealthInfoMainActivity.this.durationItemView) {
               bundle = new Bundle();
               bundle.putInt("sportType", 3);
               bundle.putLong("daytime", DateUtils.getNowMillis() / 1000L);
               NewTodayHealthInfoMainActivity.this.openActivityWithBundle(SportsStatisticsActivity.class, bundle);
            } else if(view == NewTodayHealthInfoMainActivity.this.sleepItemView) {
               bundle = new Bundle();
               bundle.putInt("sportType", 4);
               bundle.putLong("daytime", DateUtils.getNowMillis() / 1000L);
               NewTodayHealthInfoMainActivity.this.openActivityWithBundle(SportsStatisticsActivity.class, bundle);
            } else if(view == NewTodayHealthInfoMainActivity.this.calorieItemView) {
               bundle = new Bundle();
               bundle.putInt("sportType", 0);
               bundle.putLong("daytime", DateUtils.getNowMillis() / 1000L);
               NewTodayHealthInfoMainActivity.this.openActivityWithBundle(SportsStatisticsActivity.class, bundle);
            } else if(view == NewTodayHealthInfoMainActivity.this.distanceItemView) {
               bundle = new Bundle();
               bundle.putInt("sportType", 1);
               bundle.putLong("daytime", DateUtils.getNowMillis() / 1000L);
               NewTodayHealthInfoMainActivity.this.openActivityWithBundle(SportsStatisticsActivity.class, bundle);
            } else if(view == NewTodayHealthInfoMainActivity.this.vocItemView) {
               NewTodayHealthInfoMainActivity.this.openActivity(TodayVOCInfoActivity.class);
            } else if(view == NewTodayHealthInfoMainActivity.this.uvItemView) {
               NewTodayHealthInfoMainActivity.this.openActivity(TodayUVInfoActivity.class);
            } else if(view == NewTodayHealthInfoMainActivity.this.item15View) {
               bundle = new Bundle();
               bundle.putInt("sportType", 15);
               bundle.putLong("daytime", DateUtils.getNowMillis() / 1000L);
               NewTodayHealthInfoMainActivity.this.openActivityWithBundle(SportsStatisticsActivity.class, bundle);
            } else if(view == NewTodayHealthInfoMainActivity.this.pressureItemView) {
               bundle = new Bundle();
               bundle.putInt("sportType", 16);
               bundle.putLong("daytime", DateUtils.getNowMillis() / 1000L);
               NewTodayHealthInfoMainActivity.this.openActivityWithBundle(SportsStatisticsActivity.class, bundle);
            } else if(view == NewTodayHealthInfoMainActivity.this.weightItemView) {
               bundle = new Bundle();
               bundle.putInt("sportType", 20);
               bundle.putLong("daytime", DateUtils.getNowMillis() / 1000L);
               NewTodayHealthInfoMainActivity.this.openActivityWithBundle(SportsStatisticsActivity.class, bundle);
            } else if(view == NewTodayHealthInfoMainActivity.this.bmiItemView) {
               bundle = new Bundle();
               bundle.putInt("sportType", 22);
               bundle.putLong("daytime", DateUtils.getNowMillis() / 1000L);
               NewTodayHealthInfoMainActivity.this.openActivityWithBundle(SportsStatisticsActivity.class, bundle);
            }

         }
      };
      this.dragIndex = -1;
      this.draggedView = null;
      this.dragging = false;
      // Registered on the container, not on the tiles. It promotes the tile chosen at ACTION_DOWN
      // to a drag, gives a 50 ms vibration through the system vibrator service, and brings the
      // tile to the front so it draws above the other tiles while it moves.
      this.longClickListener = new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View view) {
            LogUtil.logInfo(NewTodayHealthInfoMainActivity.TAG, "enter long click " + String.valueOf(NewTodayHealthInfoMainActivity.this.draggedView));
            if(NewTodayHealthInfoMainActivity.this.draggedView != null) {
               NewTodayHealthInfoMainActivity.this.dragging = true;
               ((Vibrator)NewTodayHealthInfoMainActivity.this.getSystemService("vibrator")).vibrate(50L);
               NewTodayHealthInfoMainActivity.this.draggedView.bringToFront();
            }

            return false;
         }
      };
      // Container touch handling in edit mode. getAction values are the MotionEvent codes: 0 down,
      // 1 up, 2 move, 3 cancel. It always returns false, so the container's own touch handling
      // still runs, and that handling is what detects the long click.
      this.touchListener = new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            // The scroll view is looked up again on each event and is used only for scrolling on
            // move events.
            ScrollView scrollView = (ScrollView)NewTodayHealthInfoMainActivity.this.findViewById(2131304799);
            int action = event.getAction();
            if(action == 0) {
               // Raw coordinates are screen-relative and are used for deltas. getX and getY below
               // are relative to the container and are used to find the slot.
               NewTodayHealthInfoMainActivity.this.lastTouchX = (int)event.getRawX();
               NewTodayHealthInfoMainActivity.this.lastTouchY = (int)event.getRawY();
               NewTodayHealthInfoMainActivity.this.dragIndex = NewTodayHealthInfoMainActivity.this.slotFromPoint((int)event.getX(), (int)event.getY());
               // a touch on an empty cell holds no item
               if(NewTodayHealthInfoMainActivity.this.dragIndex < 0 || NewTodayHealthInfoMainActivity.this.dragIndex >= NewTodayHealthInfoMainActivity.this.itemOrder.size()) {
                  return false;
               }

               int itemType = ((Integer)NewTodayHealthInfoMainActivity.this.itemOrder.get(NewTodayHealthInfoMainActivity.this.dragIndex)).intValue();

               // only open items can be dragged
               for(int i = 0; i < NewTodayHealthInfoMainActivity.this.openIndexes.size(); ++i) {
                  if(itemType == ((Integer)NewTodayHealthInfoMainActivity.this.openIndexes.get(i)).intValue()) {
                     NewTodayHealthInfoMainActivity.this.draggedView = NewTodayHealthInfoMainActivity.this.getItemViewAt(NewTodayHealthInfoMainActivity.this.dragIndex);
                     break;
                  }
               }
            } else if(action != 1 && action != 3) {
               if(action == 2) {
                  int rawX = (int)event.getRawX();
                  int rawY = (int)event.getRawY();
                  NewTodayHealthInfoMainActivity.this.deltaX = rawX - NewTodayHealthInfoMainActivity.this.lastTouchX;
                  NewTodayHealthInfoMainActivity.this.deltaY = rawY - NewTodayHealthInfoMainActivity.this.lastTouchY;
                  if(NewTodayHealthInfoMainActivity.this.draggedView != null && NewTodayHealthInfoMainActivity.this.dragging) {
                     // The new position is the tile's current layout position shifted by the
                     // finger delta, then clamped so the tile stays within the screen width and
                     // the container's height.
                     int left = NewTodayHealthInfoMainActivity.this.draggedView.getLeft() + NewTodayHealthInfoMainActivity.this.deltaX;
                     int top = NewTodayHealthInfoMainActivity.this.draggedView.getTop() + NewTodayHealthInfoMainActivity.this.deltaY;
                     if(left <= 0) {
                        left = 0;
                     }

                     if(left >= NewTodayHealthInfoMainActivity.this.screenWidth2 - NewTodayHealthInfoMainActivity.this.draggedView.getWidth()) {
                        left = NewTodayHealthInfoMainActivity.this.screenWidth2 - NewTodayHealthInfoMainActivity.this.draggedView.getWidth();
                     }

                     if(top <= 0) {
                        top = 0;
                     }

                     if(top >= NewTodayHealthInfoMainActivity.this.itemContainer.getHeight() - NewTodayHealthInfoMainActivity.this.draggedView.getHeight()) {
                        top = NewTodayHealthInfoMainActivity.this.itemContainer.getHeight() - NewTodayHealthInfoMainActivity.this.draggedView.getHeight();
                     }

                     // Auto-scrolls down when the tile, measured from the finger, would pass the
                     // bottom of the screen, by a third of the overflow. Example: a 300 px tile at
                     // rawY 1800 on a 1920 px screen gives (300 + 1800 - 1920) / 3 = 60 px.
                     if(NewTodayHealthInfoMainActivity.this.draggedView.getHeight() + rawY > NewTodayHealthInfoMainActivity.this.screenHeight) {
                        scrollView.smoothScrollBy(0, (NewTodayHealthInfoMainActivity.this.draggedView.getHeight() + rawY - NewTodayHealthInfoMainActivity.this.screenHeight) / 3);
                     }

                     // Auto-scrolls up when the finger is within one tile height of the container
                     // top; the value is negative, by a third of the remaining gap.
                     if((int)event.getY() < NewTodayHealthInfoMainActivity.this.draggedView.getHeight()) {
                        scrollView.smoothScrollBy(0, ((int)event.getY() - NewTodayHealthInfoMainActivity.this.draggedView.getHeight()) / 3);
                     }

                     // The tile is placed directly with layout(), keeping its width and height;
                     // itemOrder changes only on drop.
                     NewTodayHealthInfoMainActivity.this.draggedView.layout(left, top, NewTodayHealthInfoMainActivity.this.draggedView.getWidth() + left, NewTodayHealthInfoMainActivity.this.draggedView.getHeight() + top);
                  } else {
                     // Without a drag, the content follows the finger: a finger moving up 20 px
                     // (deltaY -20) scrolls the content down 20 px.
                     scrollView.smoothScrollBy(0, -NewTodayHealthInfoMainActivity.this.deltaY);
                  }

                  // The reference point is updated after every move, so the deltas are per event,
                  // not from the first touch.
                  NewTodayHealthInfoMainActivity.this.lastTouchX = rawX;
                  NewTodayHealthInfoMainActivity.this.lastTouchY = rawY;
               }
            } else {
               // Up or cancel ends any drag. dropDraggedView ignores null, so a touch that never
               // picked an open tile changes nothing.
               NewTodayHealthInfoMainActivity.this.dragging = false;
               NewTodayHealthInfoMainActivity.this.dropDraggedView(NewTodayHealthInfoMainActivity.this.draggedView);
               NewTodayHealthInfoMainActivity.this.draggedView = null;
            }

            return false;
         }
      };
      // Restarts the shared tile animation. It is posted 400 ms after a drop and removed in
      // exitEditMode.
      this.resetItemsRunnable = new Runnable() {
         @Override
         public void run() {
            NewTodayHealthInfoMainActivity.this.startItemAnimations();
         }
      };
   }

   // moves the item at the given index right behind the last open item
   private ArrayList buildMovedOrder(int index) {
      ArrayList order = new ArrayList(this.itemOrder);
      int target = 0;

      // target ends one past the last slot that holds an open type; with no open types it stays 0
      // and the item moves to the front.
      for(int i = 0; i < this.itemOrder.size(); ++i) {
         if(this.openFlags[((Integer)this.itemOrder.get(i)).intValue()]) {
            target = i + 1;
         }
      }

      // When the last slot is open, target equals the size and the order comes back unchanged.
      if(target >= 0 && target < this.itemOrder.size()) {
         int itemType = ((Integer)order.get(index)).intValue();
         order.remove(index);
         order.add(target, Integer.valueOf(itemType));
      }

      return order;
   }

   /**
    * The lock on the last open tile is applied only for a bound account.
    */
   private void refreshLockedItems() {
      if(ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
         this.updateItemLockState();
      }

   }

   /**
    * Makes the container take touches and long clicks; called on entering edit mode and in
    * onResume while in edit mode.
    */
   private void enableDragListeners() {
      this.itemContainer.setClickable(true);
      this.itemContainer.setEnabled(true);
      this.itemContainer.setLongClickable(true);
      this.itemContainer.setOnTouchListener(this.touchListener);
      this.itemContainer.setOnLongClickListener(this.longClickListener);
   }

   /**
    * Turns the edit arrow on or off for every tile except UV and VOC, the two types that
    * updateItemLockState also leaves out.
    */
   private void setItemsHighlighted(boolean enabled) {
      if(this.stepsItemView != null) {
         this.stepsItemView.setArrowEnabled(enabled);
      }

      if(this.durationItemView != null) {
         this.durationItemView.setArrowEnabled(enabled);
      }

      if(this.sleepItemView != null) {
         this.sleepItemView.setArrowEnabled(enabled);
      }

      if(this.distanceItemView != null) {
         this.distanceItemView.setArrowEnabled(enabled);
      }

      if(this.calorieItemView != null) {
         this.calorieItemView.setArrowEnabled(enabled);
      }

      if(this.item15View != null) {
         this.item15View.setArrowEnabled(enabled);
      }

      if(this.pressureItemView != null) {
         this.pressureItemView.setArrowEnabled(enabled);
      }

      if(this.weightItemView != null) {
         this.weightItemView.setArrowEnabled(enabled);
      }

      if(this.bmiItemView != null) {
         this.bmiItemView.setArrowEnabled(enabled);
      }

   }

   /**
    * Tiles are disabled in edit mode so that taps do not open detail screens while tiles are being
    * edited or dragged.
    */
   private void setItemsEnabled(boolean enabled) {
      if(this.stepsItemView != null) {
         this.stepsItemView.setEnabled(enabled);
         this.stepsItemView.setClickable(enabled);
      }

      if(this.durationItemView != null) {
         this.durationItemView.setEnabled(enabled);
         this.durationItemView.setClickable(enabled);
      }

      if(this.sleepItemView != null) {
         this.sleepItemView.setClickable(enabled);
         this.sleepItemView.setEnabled(enabled);
      }

      if(this.calorieItemView != null) {
         this.calorieItemView.setClickable(enabled);
         this.calorieItemView.setEnabled(enabled);
      }

      if(this.distanceItemView != null) {
         this.distanceItemView.setClickable(enabled);
         this.distanceItemView.setEnabled(enabled);
      }

      if(this.uvItemView != null) {
         this.uvItemView.setClickable(enabled);
         this.uvItemView.setEnabled(enabled);
      }

      if(this.vocItemView != null) {
         this.vocItemView.setClickable(enabled);
         this.vocItemView.setEnabled(enabled);
      }

      if(this.item15View != null) {
         this.item15View.setClickable(enabled);
         this.item15View.setEnabled(enabled);
      }

      if(this.pressureItemView != null) {
         this.pressureItemView.setClickable(enabled);
         this.pressureItemView.setEnabled(enabled);
      }

      if(this.weightItemView != null) {
         this.weightItemView.setClickable(enabled);
         this.weightItemView.setEnabled(enabled);
      }

      if(this.bmiItemView != null) {
         this.bmiItemView.setClickable(enabled);
         this.bmiItemView.setEnabled(enabled);
      }

   }

   // with fewer than two open items the last open one cannot be closed
   private void updateItemLockState() {
      int lastOpenType = -1;
      int openCount = 0;

      for(int i = 0; i < this.itemOrder.size(); ++i) {
         int itemType = ((Integer)this.itemOrder.get(i)).intValue();
         // Counts the open tiles among the types that take part in the lock (UV 6 and VOC 9 are
         // left out) and remembers the last one in slot order.
         if((itemType == 0 || itemType == 1 || itemType == 2 || itemType == 3 || itemType == 4 || itemType == 15 || itemType == 16 || itemType == 20 || itemType == 22) && this.openFlags[itemType]) {
            ++openCount;
            lastOpenType = itemType;
         }
      }

      // With one open tile its arrow is disabled so it cannot be closed; with none there is
      // nothing to lock and the method returns. Example: only type 3 open, so
      // durationItemView.setArrowEnabled(false).
      if(openCount < 2) {
         ClingTodayHealthInfoItemView view;
         switch(lastOpenType) {
         case 0:
            view = this.calorieItemView;
            break;
         case 1:
            view = this.distanceItemView;
            break;
         case 2:
            view = this.stepsItemView;
            break;
         case 3:
            view = this.durationItemView;
            break;
         case 4:
            view = this.sleepItemView;
            break;
         case 15:
            view = this.item15View;
            break;
         case 16:
            view = this.pressureItemView;
            break;
         case 20:
            view = this.weightItemView;
            break;
         case 22:
            view = this.bmiItemView;
            break;
         default:
            return;
         }

         view.setArrowEnabled(false);
         return;
      }

      // With two or more open tiles every arrow is enabled again, undoing an earlier lock.
      this.setItemsHighlighted(true);
   }

   /**
    * Moves one slot's type to another slot in a copy of the order and animates every tile to its
    * new slot.
    */
   private void moveItem(int from, int to) {
      ArrayList order = new ArrayList(this.itemOrder);
      // Inserts a copy first and then removes the original; for a forward move the copy goes at to
      // + 1 so that it sits at to after the removal. [a,b,c,d] from 0 to 2: [a,b,c,a,d] then
      // [b,c,a,d].
      if(from < to) {
         order.add(to + 1, (Integer)order.get(from));
         order.remove(from);
      } else if(from > to) {
         order.add(to, (Integer)order.get(from));
         order.remove(from + 1);
      }

      // When from equals to the copy is unchanged but is still applied.
      this.applyItemOrder(order);
   }

   /**
    * Returns the slot holding the given type, or -1 when the type is not in the order.
    */
   private int indexOfItemType(int itemType) {
      for(int i = 0; i < this.itemOrder.size(); ++i) {
         if(itemType == ((Integer)this.itemOrder.get(i)).intValue()) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Sets each type's open flag from the current feature mask. The bind methods repeat the same
    * assignment for their own type on every refresh, so after refreshItems the flag of every
    * existing tile matches the mask again.
    */
   private void loadOpenStates() {
      long flags = StatCalculator.getCurrentFeatureMask();
      this.openFlags[2] = StatCalculator.hasSleepFlag(flags);
      this.openFlags[4] = StatCalculator.hasCaloriesFlag(flags);
      this.openFlags[1] = StatCalculator.hasTemperatureFlag(flags);
      this.openFlags[0] = StatCalculator.hasHeartRateFlag(flags);
      this.openFlags[3] = StatCalculator.hasStepsFlag(flags);
      this.openFlags[6] = StatCalculator.hasUvFlag(flags);
      this.openFlags[9] = StatCalculator.hasVocFlag(flags);
      this.openFlags[15] = StatCalculator.hasBloodPressureFlag(flags);
      this.openFlags[16] = StatCalculator.hasWeightFlag(flags);
      this.openFlags[20] = StatCalculator.hasSpo2Flag(flags);
      this.openFlags[22] = StatCalculator.hasStressFlag(flags);
   }

   /**
    * Asks for the social user home with the shared profile's status; the reply comes through
    * dataCallback. Nothing is sent while networkRequester is null.
    */
   private void registerDataListener() {
      MemberProfile profile = DeviceState.getInstance().getSharedHelper();
      if(this.networkRequester != null) {
         this.networkRequester.requestSocialUserHome(profile.status, this.dataCallback);
      }

   }

   // finds the slot whose item centre lies within half an item width of the dropped view's centre
   private int findNearestSlot(View view) {
      // The default is the starting slot, so a drop far from every tile leaves the order as it
      // was.
      int slot = this.dragIndex;
      // Centres use the nominal tile size in pixels plus the current left and top, which for the
      // dragged tile reflect where layout() last put it.
      int centerX = DisplayUtils.dpToPx(this.itemWidth) / 2 + view.getLeft();
      int centerY = DisplayUtils.dpToPx(this.itemHeight) / 2 + view.getTop();

      for(int i = 0; i < this.itemOrder.size(); ++i) {
         if(i != this.dragIndex) {
            View other = this.getItemViewAt(i);
            int otherX = DisplayUtils.dpToPx(this.itemWidth) / 2 + other.getLeft();
            int otherY = DisplayUtils.dpToPx(this.itemHeight) / 2 + other.getTop();
            LogUtil.logInfo(TAG, "moveview: %d, %d, view%d: %d, %d", centerX, centerY, i, otherX, otherY);
            // The threshold is Euclidean distance up to half a tile width; with dpToPx(150) = 300,
            // centres must be within 150 px.
            if(Math.sqrt(Math.pow(centerX - otherX, 2.0D) + Math.pow(centerY - otherY, 2.0D)) <= DisplayUtils.dpToPx(this.itemWidth) / 2.0D) {
               // The type at slot i is unique, so this lookup gives back i itself.
               slot = this.indexOfItemType(((Integer)this.itemOrder.get(i)).intValue());
               // Clamped so the drop stays within the first openIndexes.size() slots; with 4 open
               // items, a drop on slot 6 becomes slot 3.
               if(slot >= this.openIndexes.size()) {
                  slot = this.openIndexes.size() - 1;
               }

               return slot;
            }
         }
      }

      return slot;
   }

   /**
    * Top-left corner of a slot in the container. Column = index % 2, and x = column × half the
    * screen width + margin. Example: on a 1080 px screen, index 3 gives x = 540 + dpToPx(15).
    */
   private Point slotPosition(int index) {
      Point point = new Point();
      point.x = index % 2 * this.screenWidth2 / 2 + DisplayUtils.dpToPx(this.itemMargin);
      // The row is index / 2; each row advances by dpToPx(itemHeight + 1) plus the margin, and the
      // first row starts one margin down.
      point.y = index / 2 * (DisplayUtils.dpToPx(this.itemHeight + 1) + DisplayUtils.dpToPx(this.itemMargin)) + DisplayUtils.dpToPx(this.itemMargin);
      return point;
   }

   /**
    * Returns null for types without a case and for types whose tile field was never assigned.
    */
   private ClingTodayHealthInfoItemView getItemViewAt(int index) {
      int itemType = ((Integer)this.itemOrder.get(index)).intValue();
      ClingTodayHealthInfoItemView view;
      switch(itemType) {
      case 0:
         view = this.calorieItemView;
         break;
      case 1:
         view = this.distanceItemView;
         break;
      case 2:
         view = this.stepsItemView;
         break;
      case 3:
         view = this.durationItemView;
         break;
      case 4:
         view = this.sleepItemView;
         break;
      case 6:
         view = this.uvItemView;
         break;
      case 9:
         view = this.vocItemView;
         break;
      case 15:
         view = this.item15View;
         break;
      case 16:
         view = this.pressureItemView;
         break;
      case 20:
         view = this.weightItemView;
         break;
      case 22:
         view = this.bmiItemView;
         break;
      default:
         view = null;
      }

      return view;
   }

   // two columns per row
   private int slotFromPoint(int x, int y) {
      // The column is x divided by half the screen width; the row is y divided by the tile height
      // plus margin in pixels. Example: width 1080, dpToPx(140) = 280, point (700, 300) gives 1 +
      // 1 × 2 = 3. Points below the last row give indexes past the end of the list, which the
      // caller checks.
      return x / (this.screenWidth2 / 2) + y / DisplayUtils.dpToPx(this.itemHeight + this.itemMargin) * 2;
   }

   private void createItemViews() {
      // The container must be found here before createDividers adds lines to it.
      this.itemContainer = (RelativeLayout)this.findViewById(2131300405);

      for(int i = 0; i < this.itemOrder.size(); ++i) {
         int itemType = ((Integer)this.itemOrder.get(i)).intValue();
         LogUtil.logInfo(TAG, "getViews mArrItemOrder.get i is " + itemType);
         // One new tile per type, in order. Its first position comes from margins at
         // slotPosition(i); later moves use layout() and animations.
         ClingTodayHealthInfoItemView view = new ClingTodayHealthInfoItemView(this, null, itemType);
         ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(this.itemWidth), DisplayUtils.dpToPx(this.itemHeight));
         Point point = this.slotPosition(i);
         params.setMargins(point.x, point.y, DisplayUtils.dpToPx(this.itemMargin), 0);
         view.setLayoutParams(params);
         // The tile is added to the container whatever the checks below decide; those checks only
         // decide whether a field refers to it.
         this.itemContainer.addView(view);
         switch(itemType) {
         case 0:
            if(DisplayUtils.hasHeartRateItem() || !ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
               this.calorieItemView = view;
            }
            break;
         case 1:
            if(DisplayUtils.hasTemperatureItem() || !ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
               this.distanceItemView = view;
            }
            break;
         case 2:
            if(DisplayUtils.hasActivityItems() || !ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
               this.stepsItemView = view;
            }
            break;
         case 3:
            if(DisplayUtils.hasActivityItems() || !ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
               this.durationItemView = view;
            }
            break;
         case 4:
            if(DisplayUtils.hasActivityItems() || !ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
               this.sleepItemView = view;
            }
            break;
         case 6:
            if(DisplayUtils.hasUvItem()) {
               this.uvItemView = view;
            }
            break;
         case 9:
            if(DisplayUtils.hasVocItem()) {
               this.vocItemView = view;
            }
            break;
         case 15:
            if(DisplayUtils.hasBloodPressureItem()) {
               this.item15View = view;
            }
            break;
         case 16:
            this.pressureItemView = view;
            break;
         case 20:
            if(DisplayUtils.hasSpo2Item()) {
               this.weightItemView = view;
            }
            break;
         case 22:
            if(DisplayUtils.hasStressItem()) {
               this.bmiItemView = view;
            }
         }
      }

   }

   /**
    * Returns the on-screen rectangle of the tile at a slot, or null when that slot has no tile.
    */
   private Rect getItemRect(int index) {
      View view = this.getItemViewAt(index);
      Rect rect = null;
      if(view != null) {
         rect = new Rect();
         view.getGlobalVisibleRect(rect, null);
      }

      return rect;
   }

   // open items come first, then the stored order, then the closed items
   private void loadItemOrder() {
      ArrayList closedIndexes = new ArrayList();

      // Splits the types 0–22 by open flag, both lists ascending. openIndexes is appended to, so
      // it must be empty, as it is when onCreate calls this once.
      for(int i = 0; i < this.openFlags.length; ++i) {
         if(this.openFlags[i]) {
            this.openIndexes.add(Integer.valueOf(i));
         } else {
            closedIndexes.add(Integer.valueOf(i));
         }
      }

      LogUtil.logInfo(TAG, "mOpenArr is " + this.openIndexes.toString());
      this.itemOrder = ClingSharedPreferenceUtil.getInstance().getTodayHealthInfoOrder();
      if(this.itemOrder == null) {
         this.itemOrder = new ArrayList();
      } else {
         LogUtil.logInfo(TAG, "mArrItemOrder is " + this.itemOrder.toString());
      }

      // With no stored order, the visible open types come first, then the visible closed ones.
      if(this.itemOrder.size() <= 0) {
         for(int i = 0; i < this.openIndexes.size(); ++i) {
            this.addItemIfVisible(((Integer)this.openIndexes.get(i)).intValue());
         }

         for(int i = 0; i < closedIndexes.size(); ++i) {
            this.addItemIfVisible(((Integer)closedIndexes.get(i)).intValue());
         }
      } else {
         // The stored order is replayed through the visibility filter, which drops types no longer
         // visible and any duplicates. Closed types not yet present are then appended. Visible
         // open types missing from the stored list are not added here.
         ArrayList storedOrder = new ArrayList(this.itemOrder);
         this.itemOrder.clear();

         for(int i = 0; i < storedOrder.size(); ++i) {
            this.addItemIfVisible(((Integer)storedOrder.get(i)).intValue());
         }

         for(int i = 0; i < closedIndexes.size(); ++i) {
            this.addItemIfVisible(((Integer)closedIndexes.get(i)).intValue());
         }
      }

      // The rebuilt order is saved only for a bound account.
      if(ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
         ClingSharedPreferenceUtil.getInstance().saveTodayHealthInfoOrder(this.itemOrder);
      }

   }

   // animates every item to its slot in the new order, then takes the new order
   private void applyItemOrder(ArrayList newOrder) {
      // For each tile in the old order, the inner loop finds its slot j in the new order; the
      // types are unique, so it matches once. The start point comes from getItemRect(j) and the
      // tile from getItemViewAt(i), and both read the old itemOrder, which is why the field is
      // replaced only after the loop.
      for(int i = 0; i < this.itemOrder.size(); ++i) {
         int itemType = ((Integer)this.itemOrder.get(i)).intValue();

         for(int j = newOrder.size() - 1; j >= 0; --j) {
            if(itemType == ((Integer)newOrder.get(j)).intValue()) {
               Rect rect = this.getItemRect(j);
               ClingTodayHealthInfoItemView view = this.getItemViewAt(i);
               Point point = this.slotPosition(j);
               ViewAnimations.animateToPosition(view, rect.left, rect.top, point);
            }
         }
      }

      this.itemOrder = newOrder;
   }

   /**
    * opening true puts the item after the open tiles; false sends it to the end.
    */
   private ArrayList buildOrder(int index, boolean opening) {
      return opening ? this.buildMovedOrder(index) : this.buildMovedToEnd(index);
   }

   /**
    * Removes the item and appends it, so closed items collect at the end: [2,3,4,0] closing index
    * 0 gives [3,4,0,2].
    */
   private ArrayList buildMovedToEnd(int index) {
      ArrayList order = new ArrayList(this.itemOrder);
      int itemType = ((Integer)order.get(index)).intValue();
      order.remove(index);
      order.add(Integer.valueOf(itemType));
      return order;
   }

   /**
    * Undoes what entering edit mode set: animation, colours, nav text, tile enabling and
    * scrolling. itemAnimation must already be set, which startItemAnimations does on entering edit
    * mode. It finishes by sending the open mask.
    */
   private void exitEditMode() {
      this.itemAnimation.cancel();
      ClingTouchScrollview scrollview = (ClingTouchScrollview)this.findViewById(2131304799);
      scrollview.setBackgroundColor(this.getResources().getColor(2131100235));
      this.itemContainer.setBackgroundColor(this.getResources().getColor(2131100235));
      this.verticalDivider.setBackgroundColor(this.getResources().getColor(2131099843));
      this.horizontalDivider.setBackgroundColor(this.getResources().getColor(2131099843));
      this.navBar.setNavRightText(2131822474);
      this.setItemsEnabled(true);
      scrollview.setScrollEnable(true);
      // Removes a pending restart so the tiles do not start animating again after edit mode ends.
      this.delayHandler.removeCallbacks(this.resetItemsRunnable);
      this.requestDayData();
   }

   private void bindItem15(HealthRecord record) {
      if(this.item15View != null) {
         long flags = StatCalculator.getCurrentFeatureMask();
         this.openFlags[15] = StatCalculator.hasBloodPressureFlag(flags);
         this.item15View.setVisibility(View.VISIBLE);
         int[] counts = new int[2];
         DatabaseHelper database = DatabaseHelper.getInstance();
         if(database != null) {
            // Reads the latest pair from the database with arguments 86400 and true; without a
            // database the zero-filled array stays.
            counts = database.getLatestBloodPressure(86400, true);
         }

         // Shows counts[1]/counts[0] only when both are non-zero, so {80, 120} gives "120/80"; any
         // zero gives "0 / 0".
         String text = counts[0] != 0 && counts[1] != 0 ? String.valueOf(counts[1]) + "/" + String.valueOf(counts[0]) : "0 / 0";
         this.item15View.setValueText(15, text);
         this.item15View.setItemType(15, this.openFlags[15]);
         this.item15View.setArrowVisible(this.editMode);
         this.item15View.setEditListener(this.editListener);
         this.item15View.setOnClickListener(this.itemClickListener);
      }

   }

   /**
    * Shows the day's caloriesTotal; the double is cut to an int before
    * ClingCommonUtil.formatIntegerWithComma, so 1234.9 becomes 1234.
    */
   private void bindSleepItem(HealthRecord record) {
      if(this.sleepItemView != null) {
         long flags = StatCalculator.getCurrentFeatureMask();
         this.openFlags[4] = StatCalculator.hasCaloriesFlag(flags);
         String text = ClingCommonUtil.formatIntegerWithComma((int)record.caloriesTotal);
         this.sleepItemView.setItemType(4, this.openFlags[4]);
         this.sleepItemView.setValueText(4, text);
         this.sleepItemView.setArrowVisible(this.editMode);
         this.sleepItemView.setEditListener(this.editListener);
         this.sleepItemView.setOnClickListener(this.itemClickListener);
      }

   }

   // grid lines between the item slots
   private void createDividers() {
      int lineHeight = DisplayUtils.dpToPx(1.0F);
      // The row pitch in pixels is the tile height plus margin plus the one-pixel line.
      int rowHeight = DisplayUtils.dpToPx(this.itemHeight + this.itemMargin) + lineHeight;
      // rows is the ceiling of the tile count over two: 11 tiles give 6 rows, and the loop draws 7
      // horizontal lines, one above each row and one below the last.
      int rows = this.itemOrder.size() / 2;
      if(this.itemOrder.size() % 2 != 0) {
         ++rows;
      }

      for(int i = 0; i <= rows; ++i) {
         ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(-1, DisplayUtils.dpToPx(1.0F));
         params.setMargins(0, rowHeight * i, 0, lineHeight);
         this.horizontalDivider = new View(this, null);
         this.horizontalDivider.setBackgroundColor(this.getResources().getColor(2131099843));
         this.horizontalDivider.setLayoutParams(params);
         this.horizontalDivider.setClickable(false);
         this.horizontalDivider.setEnabled(false);
         this.itemContainer.addView(this.horizontalDivider);
      }

      // The single vertical line sits at half the screen width and spans every row.
      int centerX = this.screenWidth2 / 2;
      int lineWidth = DisplayUtils.dpToPx(1.0F);
      int totalHeight = rows * (DisplayUtils.dpToPx(this.itemHeight) + DisplayUtils.dpToPx(this.itemMargin) + lineWidth);
      ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(1.0F), totalHeight);
      params.setMargins(centerX, 0, lineWidth, 0);
      this.verticalDivider = new View(this, null);
      this.verticalDivider.setBackgroundColor(this.getResources().getColor(2131099843));
      this.verticalDivider.setLayoutParams(params);
      this.verticalDivider.setClickable(false);
      this.verticalDivider.setEnabled(false);
      this.itemContainer.addView(this.verticalDivider);
   }

   /**
    * Shows record.heartRate as plain text.
    */
   private void bindCalorieItem(HealthRecord record) {
      if(this.calorieItemView != null) {
         long flags = StatCalculator.getCurrentFeatureMask();
         this.openFlags[0] = StatCalculator.hasHeartRateFlag(flags);
         this.calorieItemView.setVisibility(View.VISIBLE);
         String text = String.valueOf(record.heartRate);
         this.calorieItemView.setItemType(0, this.openFlags[0]);
         this.calorieItemView.setValueText(0, text);
         this.calorieItemView.setArrowVisible(this.editMode);
         this.calorieItemView.setEditListener(this.editListener);
         this.calorieItemView.setOnClickListener(this.itemClickListener);
      }

   }

   /**
    * Loads a fresh animation on each call and starts that one object on every existing tile; the
    * field keeps the newest, so exitEditMode cancels the current one.
    */
   private void startItemAnimations() {
      this.itemAnimation = AnimationUtils.loadAnimation(this, 2130772022);
      if(this.stepsItemView != null) {
         this.stepsItemView.startAnimation(this.itemAnimation);
      }

      if(this.durationItemView != null) {
         this.durationItemView.startAnimation(this.itemAnimation);
      }

      if(this.sleepItemView != null) {
         this.sleepItemView.startAnimation(this.itemAnimation);
      }

      if(this.calorieItemView != null) {
         this.calorieItemView.startAnimation(this.itemAnimation);
      }

      if(this.distanceItemView != null) {
         this.distanceItemView.startAnimation(this.itemAnimation);
      }

      if(this.uvItemView != null) {
         this.uvItemView.startAnimation(this.itemAnimation);
      }

      if(this.vocItemView != null) {
         this.vocItemView.startAnimation(this.itemAnimation);
      }

      if(this.item15View != null) {
         this.item15View.startAnimation(this.itemAnimation);
      }

      if(this.pressureItemView != null) {
         this.pressureItemView.startAnimation(this.itemAnimation);
      }

      if(this.weightItemView != null) {
         this.weightItemView.startAnimation(this.itemAnimation);
      }

      if(this.bmiItemView != null) {
         this.bmiItemView.startAnimation(this.itemAnimation);
      }

   }

   /**
    * Every tile is rebound only when today's totals exist. The VOC tile is bound in either case,
    * since it reads the database and not todayData.
    */
   private void refreshItems() {
      this.todayData = DisplayUtils.getDayTotalData(this.todayStartTime);
      if(this.todayData != null) {
         LogUtil.logInfo(TAG, "setItemViews dtdm is " + this.todayData.toString());
         this.bindStepsItem(this.todayData);
         this.bindDurationItem(this.todayData);
         this.bindSleepItem(this.todayData);
         this.bindUvItem(this.todayData);
         this.bindCalorieItem(this.todayData);
         this.bindDistanceItem(this.todayData);
         this.bindItem15(this.todayData);
         this.bindPressureItem();
         this.bindWeightItem(this.todayData);
         this.bindBmiItem(this.todayData);
      }

      this.bindVocItem();
   }

   /**
    * Adds a type to the end of itemOrder when its check passes and it is not already there. Types
    * with no case are never added, and type 16 always is.
    */
   private void addItemIfVisible(int itemType) {
      boolean visible;
      switch(itemType) {
      case 0:
         // without a bound account the heart-rate, temperature and activity tiles are always shown;
         // createItemViews uses the same checks, so the order and the assigned view fields agree
         visible = DisplayUtils.hasHeartRateItem() || !ClingSharedPreferenceUtil.getInstance().isAccountBound();
         break;
      case 1:
         visible = DisplayUtils.hasTemperatureItem() || !ClingSharedPreferenceUtil.getInstance().isAccountBound();
         break;
      case 2:
      case 3:
      case 4:
         visible = DisplayUtils.hasActivityItems() || !ClingSharedPreferenceUtil.getInstance().isAccountBound();
         break;
      case 6:
         visible = DisplayUtils.hasUvItem();
         break;
      case 9:
         visible = DisplayUtils.hasVocItem();
         break;
      case 15:
         visible = DisplayUtils.hasBloodPressureItem();
         break;
      case 16:
         visible = true;
         break;
      case 20:
         visible = DisplayUtils.hasSpo2Item();
         break;
      case 22:
         visible = DisplayUtils.hasStressItem();
         break;
      default:
         visible = false;
      }

      if(visible && !this.itemOrder.contains(Integer.valueOf(itemType))) {
         this.itemOrder.add(Integer.valueOf(itemType));
      }

   }

   /**
    * Shows record.spo2Last as plain text.
    */
   private void bindWeightItem(HealthRecord record) {
      if(this.weightItemView != null) {
         long flags = StatCalculator.getCurrentFeatureMask();
         this.openFlags[20] = StatCalculator.hasSpo2Flag(flags);
         this.weightItemView.setVisibility(View.VISIBLE);
         String text = String.valueOf(record.spo2Last);
         this.weightItemView.setItemType(20, this.openFlags[20]);
         this.weightItemView.setValueText(20, text);
         this.weightItemView.setArrowVisible(this.editMode);
         this.weightItemView.setEditListener(this.editListener);
         this.weightItemView.setOnClickListener(this.itemClickListener);
      }

   }

   /**
    * Shows record.stressLast as plain text.
    */
   private void bindBmiItem(HealthRecord record) {
      if(this.bmiItemView != null) {
         long flags = StatCalculator.getCurrentFeatureMask();
         this.openFlags[22] = StatCalculator.hasStressFlag(flags);
         this.bmiItemView.setVisibility(View.VISIBLE);
         String text = String.valueOf(record.stressLast);
         this.bmiItemView.setItemType(22, this.openFlags[22]);
         this.bmiItemView.setValueText(22, text);
         this.bmiItemView.setArrowVisible(this.editMode);
         this.bmiItemView.setEditListener(this.editListener);
         this.bmiItemView.setOnClickListener(this.itemClickListener);
      }

   }

   /**
    * Shows the body temperature when ClingCommonUtil.showBodyTemperature() is true, otherwise the
    * skin temperature, both to one decimal.
    */
   private void bindDistanceItem(HealthRecord record) {
      if(this.distanceItemView != null) {
         long flags = StatCalculator.getCurrentFeatureMask();
         this.openFlags[1] = StatCalculator.hasTemperatureFlag(flags);
         this.distanceItemView.setVisibility(View.VISIBLE);
         Locale locale = Locale.US;
         // Locale.US keeps '.' as the decimal separator in every locale; 36.0 gives "36.0".
         String skinText = String.format(locale, "%.1f", Float.valueOf(record.skinTemperature));
         String text = ClingCommonUtil.showBodyTemperature() ? String.format(locale, "%.1f", Double.valueOf(record.bodyTemperature)) : skinText;
         this.distanceItemView.setItemType(1, this.openFlags[1]);
         this.distanceItemView.setValueText(1, text);
         this.distanceItemView.setArrowVisible(this.editMode);
         this.distanceItemView.setEditListener(this.editListener);
         this.distanceItemView.setOnClickListener(this.itemClickListener);
      }

   }

   /**
    * Shows record.sleepTotal through TimeFormat.formatHoursMinutes.
    */
   private void bindStepsItem(HealthRecord record) {
      if(this.stepsItemView != null) {
         long flags = StatCalculator.getCurrentFeatureMask();
         this.openFlags[2] = StatCalculator.hasSleepFlag(flags);
         String text = TimeFormat.formatHoursMinutes(record.sleepTotal);
         this.stepsItemView.setItemType(2, this.openFlags[2]);
         this.stepsItemView.setValueText(2, text);
         this.stepsItemView.setArrowVisible(this.editMode);
         this.stepsItemView.setEditListener(this.editListener);
         this.stepsItemView.setOnClickListener(this.itemClickListener);
      }

   }

   /**
    * Shows record.stepTotal through ClingCommonUtil.formatIntegerWithComma.
    */
   private void bindDurationItem(HealthRecord record) {
      if(this.durationItemView != null) {
         long flags = StatCalculator.getCurrentFeatureMask();
         this.openFlags[3] = StatCalculator.hasStepsFlag(flags);
         String text = ClingCommonUtil.formatIntegerWithComma(record.stepTotal);
         this.durationItemView.setArrowVisible(this.editMode);
         this.durationItemView.setItemType(3, this.openFlags[3]);
         this.durationItemView.setValueText(3, text);
         this.durationItemView.setEditListener(this.editListener);
         this.durationItemView.setOnClickListener(this.itemClickListener);
      }

   }

   /**
    * Shows record.uv as a whole number, formatted with Locale.US.
    */
   private void bindUvItem(HealthRecord record) {
      if(this.uvItemView != null) {
         long flags = StatCalculator.getCurrentFeatureMask();
         this.openFlags[6] = StatCalculator.hasUvFlag(flags);
         this.uvItemView.setVisibility(View.VISIBLE);
         String text = String.format(Locale.US, "%d", Integer.valueOf(record.uv));
         this.uvItemView.setItemType(6, this.openFlags[6]);
         this.uvItemView.setValueText(6, text);
         this.uvItemView.setArrowVisible(this.editMode);
         this.uvItemView.setEditListener(this.editListener);
         this.uvItemView.setOnClickListener(this.itemClickListener);
      }

   }

   /**
    * Takes no record: the value is the database's getMaxVocSince(900).
    */
   private void bindVocItem() {
      if(this.vocItemView != null) {
         long flags = StatCalculator.getCurrentFeatureMask();
         this.openFlags[9] = StatCalculator.hasVocFlag(flags);
         this.vocItemView.setVisibility(View.VISIBLE);
         DatabaseHelper database = DatabaseHelper.getInstance();
         // Without a database the text is empty.
         String text = database != null ? String.valueOf(database.getMaxVocSince(900)) : "";
         this.vocItemView.setValueText(9, text);
         this.vocItemView.setItemType(9, this.openFlags[9]);
         this.vocItemView.setArrowVisible(this.editMode);
         this.vocItemView.setEditListener(this.editListener);
         this.vocItemView.setOnClickListener(this.itemClickListener);
      }

   }

   /**
    * Shows the newest weight record in kilograms, read through WeightRecordDao.
    */
   private void bindPressureItem() {
      if(this.pressureItemView != null) {
         long flags = StatCalculator.getCurrentFeatureMask();
         this.openFlags[16] = StatCalculator.hasWeightFlag(flags);
         this.pressureItemView.setVisibility(View.VISIBLE);
         NumberFormat format = new DecimalFormat("##0.0");
         ArrayList records = WeightRecordDao.getInstance().getRecentRecords(1);
         // "##0.0" gives at least one integer digit and exactly one decimal: 72.46 becomes "72.5",
         // and no record gives "0.0".
         String text = format.format(records != null && records.size() > 0 ? (float)((WeightData)records.get(0)).getWeightKg() : 0.0F);
         this.pressureItemView.setValueText(16, text);
         this.pressureItemView.setItemType(16, this.openFlags[16]);
         this.pressureItemView.setArrowVisible(this.editMode);
         this.pressureItemView.setEditListener(this.editListener);
         this.pressureItemView.setOnClickListener(this.itemClickListener);
      }

   }

   /**
    * Ends a drag: finds the nearest slot, animates the move from dragIndex, then restarts the
    * shared tile animation after 400 ms.
    */
   private void dropDraggedView(View view) {
      if(view != null) {
         int slot = this.findNearestSlot(view);
         this.moveItem(this.dragIndex, slot);
         this.delayHandler.postDelayed(this.resetItemsRunnable, 400L);
      }

   }

   /**
    * Parses the "data" submap into dayData; a null map is ignored.
    */
   private void loadExtendData(Map map) {
      if(map != null) {
         Map data = DisplayUtils.getMapValue(map, "data");
         this.dayData = new UserRank(data);
      }

   }

   // collects the open items as a bit mask and sends it with the profile
   private void requestDayData() {
      long mask = 0L;

      // Example: open types 0, 2 and 22 give 8 | 4 | 8192 = 8204.
      for(int i = 0; i < this.openFlags.length; ++i) {
         if(this.openFlags[i]) {
            switch(i) {
            case 0:
               mask |= 8L;
               break;
            case 1:
               mask |= 16L;
               break;
            case 2:
               mask |= 4L;
               break;
            case 3:
               mask |= 1L;
               break;
            case 4:
               mask |= 2L;
               break;
            case 6:
               mask |= 64L;
               break;
            case 9:
               mask |= 128L;
               break;
            case 15:
               mask |= 1024L;
               break;
            case 16:
               mask |= 2048L;
               break;
            case 20:
               mask |= 4096L;
               break;
            case 22:
               mask |= 8192L;
            }
         }
      }

      // The mask is combined by maskWithFeatures and sent through setUserHib. The
      // "user/profile/edit" reply leads to a profile fetch, and that reply saves the order and
      // rebinds the tiles.
      long profileFlags = DeviceState.getInstance().getSharedHelper().maskWithFeatures(mask);
      this.networkRequester.setUserHib(profileFlags, this.dataCallback);
   }

   /**
    * Declared after the methods but assigned in the constructor; with no initialisers here,
    * nothing overwrites those assignments.
    */
   private ClingTodayHealthInfoItemView.EditListener editListener;
   private View.OnClickListener itemClickListener;
   private View.OnLongClickListener longClickListener;
   private View.OnTouchListener touchListener;
   private Runnable resetItemsRunnable;
   private Handler refreshHandler;

   @Override
   protected void onTipsPositive() {
      this.exitEditMode();
   }

   @Override
   protected void initNavBar() {
      this.navBar = (NavigationBarView)this.findViewById(2131299338);
   }

   @Override
   protected void onNavText2Clicked() {
      this.editMode = !this.editMode;
      if(this.stepsItemView != null) {
         this.stepsItemView.setArrowVisible(this.editMode);
      }

      if(this.durationItemView != null) {
         this.durationItemView.setArrowVisible(this.editMode);
      }

      if(this.sleepItemView != null) {
         this.sleepItemView.setArrowVisible(this.editMode);
      }

      if(this.calorieItemView != null) {
         this.calorieItemView.setArrowVisible(this.editMode);
      }

      if(this.distanceItemView != null) {
         this.distanceItemView.setArrowVisible(this.editMode);
      }

      if(this.uvItemView != null) {
         this.uvItemView.setArrowVisible(this.editMode);
      }

      if(this.vocItemView != null) {
         this.vocItemView.setArrowVisible(this.editMode);
      }

      if(this.item15View != null) {
         this.item15View.setArrowVisible(this.editMode);
      }

      if(this.pressureItemView != null) {
         this.pressureItemView.setArrowVisible(this.editMode);
      }

      if(this.weightItemView != null) {
         this.weightItemView.setArrowVisible(this.editMode);
      }

      if(this.bmiItemView != null) {
         this.bmiItemView.setArrowVisible(this.editMode);
      }

      // Entering edit mode: starts the animation, swaps the colours and nav text, applies the
      // last-tile lock, disables tile taps and scrolling, and hands touches to the drag listeners.
      if(this.editMode) {
         ClingTouchScrollview scrollview = (ClingTouchScrollview)this.findViewById(2131304799);
         this.startItemAnimations();
         scrollview.setBackgroundColor(this.getResources().getColor(2131099843));
         this.itemContainer.setBackgroundColor(this.getResources().getColor(2131099843));
         this.verticalDivider.setBackgroundColor(Color.TRANSPARENT);
         this.horizontalDivider.setBackgroundColor(Color.TRANSPARENT);
         this.navBar.setNavRightText(2131824507);
         this.refreshLockedItems();
         this.setItemsEnabled(false);
         this.enableDragListeners();
         scrollview.setScrollEnable(false);
      } else {
         this.exitEditMode();
         // exitEditMode has already sent the mask; the changed flag is then cleared.
         this.setContentChanged(false);
      }

   }

   @Override
   protected void onRefresh() {
   }

   @Override
   protected void onNetworkReady() {
      if(this.refreshing) {
         LogUtil.logInfo(TAG, "onNetworkServiceConnected refresh is in");
         this.networkService.doDayTotalDataDownload(this.todayStartTime, ClingNetWorkService.mDayTotalType_DAY, this.dataCallback);
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LogUtil.enableTag(TAG);
      this.navBar.setNavTitle(2131823139);
      if(DisplayUtils.hasActivityItems() || !ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
         this.navBar.setNavRightText(2131822474);
         this.navBar.setNavRightTextColor(-1);
         this.navBar.setNavRightTextVisible(true);
      }

      DisplayMetrics metrics = new DisplayMetrics();
      this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      this.screenWidth2 = metrics.widthPixels;
      this.registerDataListener();
      this.loadOpenStates();
      this.loadItemOrder();
      this.createItemViews();
      this.createDividers();
      this.delayHandler = new Handler();
   }

   @Override
   public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
      if(this.editMode && this.isTouchInView((int)start.getX(), (int)start.getY(), this.itemContainer)) {
         return false;
      }

      return super.onFling(start, end, velocityX, velocityY);
   }

   @Override
   protected void onResume() {
      super.onResume();
      this.refreshItems();
      ClingTouchScrollview scrollview = (ClingTouchScrollview)this.findViewById(2131304799);
      if(this.editMode) {
         this.setItemsEnabled(false);
         scrollview.setScrollEnable(false);
         this.enableDragListeners();
      } else {
         this.setItemsEnabled(true);
         scrollview.setScrollEnable(true);
      }

   }

   @Override
   protected void setActivityContentLayout() {
      this.setContentView(2131492963);
   }
}
