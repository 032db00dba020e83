/*
 * Shows the current user's medicine reminders and links to the screens for adding reminders,
 * history, pharmacies, guardians, doctors and personal info. On create it requests profile,
 * contacts, pharmacies and doctors, and seeds displayedReminds from the local reminder table. Each
 * resume registers the confirmation receiver and refreshes the info text; when the network is up,
 * it also requests all reminders. Every reply passes through requestCallback, which picks a branch
 * by URL and chains follow-up requests: pharmacies lead to pills, all reminders replace the local
 * table and lead to today's reminders, and today's reminders merged with local ones become
 * displayedReminds and are drawn. displayedReminds is the state shared by the receiver, the edit
 * toggle and every redraw.
 */
package com.tortavia.cling.homepage.medicine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.gps.db.MedicineDoctorTable;
import app.gps.db.MedicineGuardianTable;
import app.gps.db.MedicineInfoDao;
import app.gps.db.MedicinePharmacyTable;
import app.gps.db.MedicineRemindDao;
import app.model2.HealthCareModel;
import app.model2.PillInfo;
import app.model2.PillReminder;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util.DisplayUtils;
import app.util.VersionUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.MedecineRemindView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Uses networkRequester, communicatorService and navBar, plus the progress, toast and openActivity
 * helpers, all inherited from ClingFinalBaseActivity.
 */
public class MedecineRemindMainActivity extends ClingFinalBaseActivity {
	private static final String LOG_TAG = MedecineRemindMainActivity.class.getSimpleName();
	
	//整个布局
	private LinearLayout remindContainer = null;
	//滑动的，将前面的添加进去
	private ScrollView remindScrollView = null;
	
	private TextView addRemindView = null;
	private TextView historyView = null;
	private TextView healthCareTypeZeroView = null;
	private TextView healthCareTypeOneView = null;
	private TextView healthCareTypeTwoView = null;
	
    private Button myInfoButton = null;
    private TextView myInfoText = null;
    private TextView emptyView = null;

    private boolean initialLoad = true;
    /**
     * When true, each row is bound in edit mode; it is toggled by the right nav-bar text and
     * applied on the next redraw.
     */
    private boolean editMode = false;
    
    //删除的时间
    private long deleteTimestamp = 0;
    
    /**
     * Id of the reminder most recently sent for deletion; written in deleteReminder and passed
     * with that request.
     */
    private int pendingRemindId = 0;
    /**
     * Holds only RemindItem objects, since the receiver and showReminds cast every element to
     * RemindItem; it is either replaced by a new list or cleared in place.
     */
    private ArrayList displayedReminds = new ArrayList();//保存Remind Item列表，进入页面和请求到/pill/today后设置,进行展示提醒
    
    /**
     * One listener serves all six tappable views by view id; the three care-type entries open the
     * same screen with med_healthcare_type 0, 1 or 2, the same codes passed to HealthCareModel
     * when pharmacy, guardian and doctor replies are stored.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.add_remind://点击加号(添加提醒)
				openActivity(AddMedicineRemindNewActivity.class);
				break;
			case R.id.med_healthcare_type1://点击药店
			{
				Bundle bundle = new Bundle();
				bundle.putInt("med_healthcare_type", 0);
				openActivityWithBundle(MedecineHealthCareActivity.class, bundle);
			}
				break;
			case R.id.med_healthcare_type2://点击监护人
			{
				Bundle bundle = new Bundle();
				bundle.putInt("med_healthcare_type", 1);
				openActivityWithBundle(MedecineHealthCareActivity.class, bundle);
			}
				break;
			case R.id.med_healthcare_type3://点击医生
			{
				Bundle bundle = new Bundle();
				bundle.putInt("med_healthcare_type", 2);
				openActivityWithBundle(MedecineHealthCareActivity.class, bundle);
			}
				break;
			case R.id.history://点击history
				openActivity(MedecineHistoryActivity.class);
				break;
			case R.id.btn_my_info://点击"补充个人信息"按钮
				openActivity(MedMyRealInfoActivity.class);
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.enableTag(LOG_TAG);
		bindViews();
		// Starts with no rows; rows appear only once showReminds runs.
		remindContainer.removeAllViews();
		
		// Replies arrive in requestCallback; the pharmacy reply in turn requests the pill list.
		requestAllData();
		
		// Seeds displayedReminds from the local table so a confirmation broadcast can match items
		// before any server reply; nothing is drawn here.
		ArrayList arrRemindAll = this.getLocalReminds(true);
		if(arrRemindAll!=null&&arrRemindAll.size()>0){
			//设置displayremindlist
			this.displayedReminds = arrRemindAll;
		}
		else{
			this.displayedReminds.clear();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume; the two calls must stay balanced, because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		unregisterReceiver(confirmReceiver);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED");
		// When the export flag is needed, the receiver is registered as not exported; otherwise
		// the broadcast permission limits senders to those holding
		// VersionUtil.RECEIVER_PERMISSION.
		if (VersionUtil.needsReceiverExportFlag()) {
			registerReceiver(confirmReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(confirmReceiver, intentFilter, VersionUtil.RECEIVER_PERMISSION, null);
		}
		
		
		//每次返回以后，是否补充信息这一栏在请求所有数据以后就要及时更新
	    this.refreshMyInfo();
	    
	    // Without network no reminder request is sent, so the list keeps whatever was last drawn.
	    // The progress shown here is dismissed in the pill/today branch, which is reached through
	    // the pill/allreminder reply.
	    if(DisplayUtils.isNetworkAvailable()){
	    //Server
	    	requestReminders();
	    	showDefaultProgress();
	    }
	}

	@Override
	protected void onRefresh() {
		
	}

	@Override
	protected void setActivityContentLayout() {
		setContentView(R.layout.activity_medicine_remind_main);
	}
	
	/**
	 * Looks up every view and attaches buttonClickListener; it must run before refreshMyInfo or
	 * showReminds, which use these fields without null checks.
	 */
	private void bindViews(){
		remindContainer = (LinearLayout) findViewById(R.id.remind_container);
		remindScrollView = (ScrollView) findViewById(R.id.remind_scrollview);
		
		emptyView = (TextView) findViewById(R.id.remind_list_empty_text);
		
		//三个加号，历史，药店，监护人，医生 点击，点击弹出到对应的activity
		addRemindView = (TextView) findViewById(R.id.add_remind);
		addRemindView.setOnClickListener(buttonClickListener);
		historyView = (TextView) findViewById(R.id.history);
		historyView.setOnClickListener(buttonClickListener);
		healthCareTypeZeroView = (TextView) findViewById(R.id.med_healthcare_type1);
		healthCareTypeZeroView.setOnClickListener(buttonClickListener);
		healthCareTypeOneView = (TextView) findViewById(R.id.med_healthcare_type2);
		healthCareTypeOneView.setOnClickListener(buttonClickListener);
		healthCareTypeTwoView = (TextView) findViewById(R.id.med_healthcare_type3);
		healthCareTypeTwoView.setOnClickListener(buttonClickListener);
		
        //中间部分，管用户信息的一个部分
        myInfoText = (TextView) findViewById(R.id.my_info_text);
        myInfoButton = (Button) findViewById(R.id.btn_my_info);
        myInfoButton.setOnClickListener(buttonClickListener);

	}
	
	//根据本地保存的个人信息设置Info内容和“补充信息”按钮是否可见
	private void refreshMyInfo() {
		// Reads the locally stored owner record; a missing record and an empty name both take the
		// else branch.
		HealthCareModel myinfomodel = MedicineDoctorTable.getInstance().getOwner();
		if (myinfomodel != null && !TextUtils.isEmpty(myinfomodel.getName())) {
			//隐藏“补充信息”按钮
			myInfoButton.setVisibility(View.GONE);

			//如果本地有名字，则myInfoText显示带名字的信息,更改名字的字体颜色和大小
			String username = myinfomodel.getName();
			// The text is built as prefix + name + suffix so the name's range is known: a
			// 4-character prefix and a 3-character name give spans from index 4 to 7.
			String firstKeyWord = getResources()
					.getString(R.string.med_medicine_open_my_info_first);
			String info = firstKeyWord + username+ getResources()
					.getString(R.string.med_medicine_open_my_info_sec);
			SpannableStringBuilder stylename = new SpannableStringBuilder(info);
			ForegroundColorSpan highlightg = new ForegroundColorSpan(
					getResources().getColor(R.color.text_color_orange));
			// With a single argument, AbsoluteSizeSpan takes pixels, so the name renders at 55 px
			// whatever the screen density.
			AbsoluteSizeSpan textSizeBigh = new AbsoluteSizeSpan(55);
			// SPAN_EXCLUSIVE_INCLUSIVE makes text inserted right after the name take its color and
			// size, while text inserted before it does not.
			stylename.setSpan(highlightg, firstKeyWord.length(),
					firstKeyWord.length() + username.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			stylename.setSpan(textSizeBigh, firstKeyWord.length(),
					firstKeyWord.length() + username.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			
			//设置Text
			myInfoText.setText(stylename);
			// Each refresh sets a new listener that replaces the old one, so tapping the greeting
			// opens the personal-info screen just as the button does.
			myInfoText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openActivity(MedMyRealInfoActivity.class);//进入“补充信息”页面
				}
			});
			
		} 
		else {
			//如果本地没有，则myInfoText显示页面初始信息，不加字体处理，并显示myInfoButton
			myInfoText.setVisibility(View.VISIBLE);
			myInfoText.setText(getResources().getString(R.string.med_medicine_open_my_info));
			myInfoButton.setVisibility(View.VISIBLE);
		}
		
	}
	

	/**
	 * One displayed row: the reminder, its time in seconds, whether the dose is confirmed and
	 * whether it is scheduled for today; confirmed can be set later by confirmReceiver.
	 */
	private class RemindItem {
		PillReminder reminder;
		long time;
		boolean confirmed;
		boolean today;
	}

	/**
	 * Orders items by absolute time, earlier first; it is used on the local lists, whose times all
	 * fall on today's date.
	 */
	class RemindTimeComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			RemindItem lhp = (RemindItem) lhs;
			RemindItem rhp = (RemindItem) rhs;

			if (lhp.time > rhp.time)
				return 1;
			else
				return -1;
		}

	}

	//按一天之内的时间排序
	class RemindAdjustedComparator implements Comparator {

		/**
		 * Compares seconds since the start of each item's own day, so the date is dropped: an item
		 * at its day start plus 28800 (08:00) sorts before one at another day's start plus 30600
		 * (08:30).
		 */
		public int compareAdjusted(RemindItem lhp,RemindItem rhp){
			if(lhp.time-DateUtils.getDayBeginSeconds(lhp.time)>rhp.time-DateUtils.getDayBeginSeconds(rhp.time))
			{
				return 1;
			}else
				return -1;
		}
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareAdjusted((RemindItem)lhs,(RemindItem)rhs);
		}

	}
	
	
	//today为true时返回全部提醒（当天的在前），否则只返回不在当天的提醒
	private ArrayList getLocalReminds(boolean today) {
		// listSortedByTime yields PillReminder objects; each is wrapped in a RemindItem timed on
		// today's date, whether or not it is scheduled today.
		ArrayList arrRemindAll = MedicineRemindDao.getInstance()
				.listSortedByTime();//所有的pillremind
		ArrayList arrRemindTdayToDisplay = new ArrayList();//当天展示的
		
		ArrayList arrRemindTdayNoDisplay = new ArrayList();
		if(arrRemindAll!=null&&arrRemindAll.size()>0)
		{
			LogUtil.logInfo(LOG_TAG, "getLocalDbInfo arrRemindAll.size() is " + arrRemindAll.size());
			// remindindex is today's weekday index from DateUtils, used as a 1-based bit position
			// in each reminder's weekday mask.
			long todaybegin = DateUtils.getTodayBeginSeconds();
			int remindindex = DateUtils.getChineseWeekday(DateUtils.getNowSeconds());
			for(PillReminder rmd:(ArrayList<PillReminder>)arrRemindAll){
				
				// Index n tests bit n-1: for n = 3 the test value is 4, so a mask of 5 counts as
				// today and a mask of 2 does not.
				boolean todaystamp = (1 << (remindindex- 1)& rmd.getWeekday())>0//当天星期对应的位是否被设置
						;
				// For hour 8 and minute 30 this gives todaybegin + 30600.
				long remindtimestamp= todaybegin+rmd.getHour()*3600+rmd.getMinute()*60;//当天开始时间加上提醒的小时和分钟
				if(todaystamp){
					
					{
						RemindItem rmdtoday = new RemindItem();
						rmdtoday.reminder = rmd;
						rmdtoday.time = remindtimestamp;
						rmdtoday.confirmed = false;
						rmdtoday.today = true;
						arrRemindTdayToDisplay.add(rmdtoday);
					}
				}else {
					
					{
						RemindItem rmdtoday = new RemindItem();
						rmdtoday.reminder = rmd;
						rmdtoday.time = remindtimestamp;
						rmdtoday.confirmed = false;
						rmdtoday.today = false;
						arrRemindTdayNoDisplay.add(rmdtoday);
					}
					
				}
			}
			
			
			// Each group is sorted separately, so time order holds only within a group and every
			// today item stays ahead of the appended others.
			Collections.sort(arrRemindTdayToDisplay, new RemindTimeComparator());//list内容排序
			Collections.sort(arrRemindTdayNoDisplay, new RemindTimeComparator());
			
			if(arrRemindTdayNoDisplay.size()>0)
			{
				for(RemindItem rmdtest:(ArrayList<RemindItem>)arrRemindTdayNoDisplay)
				{
					arrRemindTdayToDisplay.add(rmdtest);
				}
			}
			
		}
		
		// Both results are empty lists, not null, when the table returns null or nothing.
		if(today)
		{
			return arrRemindTdayToDisplay;
		}else
		{
			return arrRemindTdayNoDisplay;
		}

	}
	
	//获取Recev广播，根据广播的内容，如果是我关注的内容且Set过得。则设置confirmed为already
	private BroadcastReceiver confirmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the action registered in onResume is handled.
			if ("com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED".equals(intent.getAction())){
				LogUtil.logInfo(LOG_TAG, "get ACTION_CLING_AURA_PILLREMIND_CONFIRMED ");
			    // The extra is a Bundle that holds the string list under the same key,
			    // pillremindinfo.
			    Bundle bundle=intent.getBundleExtra("pillremindinfo");
			    ArrayList<String> arrstr = bundle.getStringArrayList("pillremindinfo");
			    if(arrstr!=null&&arrstr.size()>0)
			    {
			    	for(String onestr:arrstr)
			    	{
			    		LogUtil.logInfo(LOG_TAG, "Pillremindinfo Str is " + onestr);
			    		// Each entry has the form id,time: "7,1000" gives reminder id 7 and time
			    		// 1000, and both parts must parse as numbers.
			    		String[] strsep = onestr.split(",");
			    		int remindid = Integer.valueOf(strsep[0]);
			    		long time =Long.valueOf(strsep[1]);
			    		
			    		
			    		// Every displayed item whose reminder id and exact time both match is
			    		// marked confirmed; an item with no reminder is compared as id 0.
			    		if(displayedReminds!=null&&displayedReminds.size()>0)
			    		{
			    			for(RemindItem rmit:(ArrayList<RemindItem>)displayedReminds)
			    			{
			    				int id = 0;
			    		        if (rmit.reminder != null) {
			    		            id = rmit.reminder.getReminderId();
			    		        }
			    				if(id==remindid&&rmit.time == time)
			    				{
			    					rmit.confirmed = true;	
			    				}
			    			}
			    			
			    			
			    		}
			    		
			    	}
			    	
			    	// Redraws once after all entries are applied; a null or empty list only logs
			    	// and leaves the rows as they are.
			    	showReminds(displayedReminds);
			    }else if(arrstr==null){
			    	LogUtil.logInfo(LOG_TAG, "arrStr==null");
			    }else{
			    	LogUtil.logInfo(LOG_TAG, "arrStr.size is " + arrstr.size());
			    }
			}
		}
	};
	
	//根据remindid删除提醒
	private void deleteReminder(int remindId) { 
		// Nothing is sent when networkRequester is null. The send time is kept in deleteTimestamp
		// so that the pill/deletereminder branch reacts only to a reply echoing this same time.
		if (networkRequester != null) {
			int userId = DeviceState.getInstance().getUserId();
			pendingRemindId = remindId;
			deleteTimestamp = DateUtils.getNowSeconds();
			networkRequester.deletePillRemind(deleteTimestamp, userId, pendingRemindId, requestCallback);
		}
	}	
	
	/**
	 * Called only after the pharmacy reply arrives, not from requestAllData.
	 */
	private void requestPills() {
		if (networkRequester != null) {
			int userId = DeviceState.getInstance().getUserId();
			networkRequester.requestAllPills(userId, requestCallback);
			
		}
	}
	
	/**
	 * Its reply rewrites the local reminder table and then requests today's reminders; it runs on
	 * every resume with network and after each matching delete reply.
	 */
	private void requestReminders() {
	    if (networkRequester != null) {
	        int userId = DeviceState.getInstance().getUserId();
	        networkRequester.requestAllRemind(userId,requestCallback);
	    }
	}
	
	//获取当天的提醒
	private void requestReminderSync() {
	    // Called from the pill/allreminder branch, so today's list is fetched after the local
	    // table has been replaced, since the merge in the pill/today branch reads that table.
	    if (networkRequester != null) {
	        int userId = DeviceState.getInstance().getUserId();
	        networkRequester.requestTodayRemind(userId,requestCallback);
	    }
	}
	
	/**
	 * Fires four independent requests with no ordering between their replies; each branch of
	 * requestCallback stores its own data.
	 */
	private void requestAllData(){
	       requestMyProfile();
	        requestContacts();
	        requestPharmacies();
	        requestDoctors();
	    }
	
	private void requestPharmacies() {
        if(networkRequester != null) {
            int userId = DeviceState.getInstance().getUserId();
            networkRequester.requestPharmacy(userId,requestCallback);
            
        }
    }
	
	private void requestDoctors() {
        if(networkRequester != null) {
            int userId = DeviceState.getInstance().getUserId();
            networkRequester.requestDoctor(userId,requestCallback);
        }
    }
	
	private void requestMyProfile() {
        if(networkRequester != null) {
            int userId = DeviceState.getInstance().getUserId();
            networkRequester.requestMyContact(userId, requestCallback);
        }
    }
	
	private void requestContacts() {
        if(networkRequester != null) {
            int userId = DeviceState.getInstance().getUserId();
            networkRequester.requestContact(userId,requestCallback);
        }
    }
	
	/**
	 * remindId is captured for the confirm button; cancel only dismisses the dialog.
	 */
	private void showDeleteConfirm(final int remindId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.med_remind_delete_title));
		builder.setMessage(getResources().getString(R.string.med_remind_delete_msg));
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The progress is dismissed only when the chain of delete, all reminders and
				// today's reminders reaches the pill/today branch.
				deleteReminder(remindId);
				showDefaultProgress();
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Redraws the current displayedReminds; used when only the edit mode has changed.
	 */
	private void refreshList() {
		showReminds(displayedReminds);
	}
	
	//展示提醒
	private void showReminds(final ArrayList reminds) {
		// Runs the rebuild through runOnUiThread, which runs at once when already on the UI
		// thread, so both response callbacks and the receiver can call this.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(reminds!=null&&reminds.size()>0){
					remindScrollView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					// Each call removes all rows and creates a new MedecineRemindView per item, so
					// row state lives only in displayedReminds.
					remindContainer.removeAllViews();
					if (reminds != null && reminds.size() > 0) {
						for (Object remind : reminds) {
							MedecineRemindView rmd = new MedecineRemindView(MedecineRemindMainActivity.this, null);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							// 2 dp, converted to pixels, above and below each row.
							lp.topMargin = DisplayUtils.dpToPx(2.0F);
							lp.bottomMargin = DisplayUtils.dpToPx(2.0F);
							RemindItem rmm = (RemindItem)remind;
							LogUtil.logInfo(LOG_TAG, "rmm.remindtimestamp is " + rmm.time);
							// Stops adding rows once the activity is finishing, leaving any rows
							// already added.
							if(isFinishing())
								return;
							// The row receives the current editMode, so a toggle takes effect only
							// on the next redraw.
							rmd.bindRemind(rmm.reminder, rmm.time, editMode,rmm.confirmed,rmm.today);
							rmd.setOnRemindDelListener(new MedecineRemindView.OnRemindDeleteListener() {
								
								@Override
								public void onRemindDelete(int remindId) {
									showDeleteConfirm(remindId);
								}
							});
							remindContainer.addView(rmd, lp);
						}
					}
				}else{
					// A null or empty list hides the scroll view and shows the empty text; the old
					// rows stay in the container, hidden.
					remindScrollView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				
			}
		});
	}

	/**
	 * A single callback for every request this screen sends; onResponse picks a branch by matching
	 * the request URL against the server base URL plus an endpoint path, and the other callbacks
	 * take no action.
	 */
	private ResponseListener requestCallback = new ResponseListener() {

		@Override
		public void onNetworkFailed(ServerRequest request, Object debugContext) {
			
		}

		@Override
		public void onFileDownloadResponse(ServerRequest request, Object data) {
			
		}

		@Override
		public boolean onResponse(ServerRequest request, HashMap map) {
			if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"pill/allpharmacy"))
			{//请求所有Pharamacy
				LogUtil.logInfo(LOG_TAG, "onResponse pill/allpharmacy map is "+map.toString());
				Map mapdata = DisplayUtils.getMap(map, "data");
				ArrayList arrPharmacys = DisplayUtils.getArrayList(mapdata, "pharmacys");
				if(arrPharmacys!=null&&arrPharmacys.size()>0){
					for(Object pharm:arrPharmacys){
						// Type code 0 marks a pharmacy, matching the code the pharmacy entry
						// passes to the care screen.
						HealthCareModel pharmpo = new HealthCareModel((Map)pharm,0);
						MedicinePharmacyTable.getInstance().save(pharmpo);
					}
				}
				// The pill list is requested only from here, so pills refresh only when a pharmacy
				// reply reaches this branch.
				requestPills();
			}
			else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"pill/allpill"))
			{//请求所有Pill
				LogUtil.logInfo(LOG_TAG, "onResponse pill/allpill map is "+map.toString());
				Map datamap = DisplayUtils.getMap(map, "data");
				
				ArrayList arrpls = DisplayUtils.getArrayList(datamap, "pills");
				if(arrpls!=null&&arrpls.size()>0){
					// Each pill is copied field by field from its map and saved together with the
					// current user id.
					int uid = DeviceState.getInstance().getUserId();
					for(Object pillmap:arrpls){
						Map tmppill = (Map)pillmap;
						PillInfo pism = new PillInfo();
						pism.setPillId(DisplayUtils.getInteger(tmppill, "id"));
						pism.setTimes(DisplayUtils.getInt(tmppill, "times"));
						pism.setTotalNumber(DisplayUtils.getInt(tmppill, "totalnumber"));
						pism.setRemainNumber(DisplayUtils.getInt(tmppill, "remainder"));
						pism.setUrl(DisplayUtils.getString(tmppill, "url"));
						pism.setName(DisplayUtils.getString(tmppill, "name"));
						pism.setPrescription(DisplayUtils.getString(tmppill, "rx"));
						pism.setPhid(DisplayUtils.getInteger(tmppill, "phid"));
						LogUtil.logInfo(LOG_TAG, "pism : "+pism);
						MedicineInfoDao.getInstance().save(pism, uid);
					}
				}
			}
			else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"pill/allreminder"))
			{//请求所有Remind
				LogUtil.logInfo(LOG_TAG, "onResponse pill/allreminder map is "+map.toString());
				Map data = DisplayUtils.getMap(map, "data");
				ArrayList arrreminders = DisplayUtils.getArrayList(data, "reminders");
				
				//先删所有的
				MedicineRemindDao dao = MedicineRemindDao.getInstance();
						// Deleting everything before inserting makes the table match the server
						// list exactly; a reply without reminders leaves it empty.
						dao.deleteAll();
				
				//再压数据insert
				if(arrreminders!=null&&arrreminders.size()>0){
					for(Object obremind:arrreminders){
						Map tmpremin = (Map)obremind;
						
						PillReminder pr = new PillReminder();
						pr.setReminderId(DisplayUtils.getInteger(tmpremin, "id"));
						pr.setLocalId(DisplayUtils.getInteger(tmpremin, "localid"));
						pr.setHour(DisplayUtils.getInteger(tmpremin, "hour"));
						pr.setMinute(DisplayUtils.getInteger(tmpremin, "minute"));
						pr.setWeekday(DisplayUtils.getInteger(tmpremin, "weekday"));
						pr.setPillIds(DisplayUtils.getString(tmpremin, "pillids"));
						dao.insert(pr);
					}
					
				}
				
				// After the table is rebuilt, communicatorService gets setPillReminderInfo and
				// then sendPillReminderInfo; the listing here only feeds the log lines.
				if(communicatorService!=null)
				{
					LogUtil.logInfo(LOG_TAG, "delete to device");
					ArrayList arrRemindAll =MedicineRemindDao.getInstance().listSortedByTime();
					if(arrRemindAll!=null&&arrRemindAll.size()>0)
					{
						LogUtil.logInfo(LOG_TAG, "db remind size is "+arrRemindAll.size());
					}else
					{
						LogUtil.logInfo(LOG_TAG, "db remind is null or size ==0");
					}
					communicatorService.setPillReminderInfo();
					communicatorService.sendPillReminderInfo();
				}
				
				// Chained here so that today's request starts only after the local table has been
				// replaced.
				requestReminderSync();
			}
			else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"pill/today"))
			{//请求当天的提醒
				LogUtil.logInfo(LOG_TAG, "onResponse pill/today map is "+map.toString());
				Map data = DisplayUtils.getMap(map, "data");
				ArrayList arrMapReminds = DisplayUtils.getArrayList(data, "datas");
				
				ArrayList arrRemindToDisplay = new ArrayList();
				if(arrMapReminds!=null&&arrMapReminds.size()>0){
					LogUtil.logInfo(LOG_TAG, "pill/today arrMapReminds.size() is  "+arrMapReminds.size());
					for(Object obreminds:arrMapReminds){
						Map map2 = (Map)obreminds;
						PillReminder pr = new PillReminder();
						pr.setReminderId(DisplayUtils.getInteger(map2, "id"));
						pr.setLocalId(DisplayUtils.getInteger(map2, "localid"));
						
						// Pill ids are joined with commas and no trailing comma: ids 3 and 9 give
						// "3,9", one id gives "3", and no pills give an empty string.
						ArrayList arrpills = DisplayUtils.getArrayList(map2, "pills");
						StringBuilder sb = new StringBuilder();
						if(arrpills!=null&&arrpills.size()>0){
						for(int i=0;i<arrpills.size();i++){
							
							Map tmppils = (Map)arrpills.get(i);
								if(i!=arrpills.size()-1)
								{
									sb.append(String.format("%d,", DisplayUtils.getInteger(tmppils, "id")));
								}		
								else
								{
									sb.append(String.format("%d", DisplayUtils.getInteger(tmppils, "id")));
								}
							}
						}
						
						pr.setPillIds(sb.toString());
						
						RemindItem rmdi = new RemindItem();
						rmdi.reminder = pr;
						// Unlike local items, these take their confirmed flag and time from the
						// server.
						rmdi.confirmed = DisplayUtils.getInteger(map2, "isconfirm")>0;
						rmdi.time = DisplayUtils.getLong(map2, "time");
						rmdi.today = true;
						arrRemindToDisplay.add(rmdi);
					}
					
				}
				
				// Sorted by time within the day, ignoring each item's date.
				Collections.sort(arrRemindToDisplay, new RemindAdjustedComparator());//排序
				//本地提醒中不在当天结果里的，放到后面展示
				ArrayList arrRemindTotal = MedecineRemindMainActivity.this.getLocalReminds(true);
				//准备用的数组
				ArrayList arrRemindTotalToDisplay = new ArrayList();
				// Local reminders are filtered by reminder id: any whose id appears in the
				// server's today list is left out, and the rest are marked not-today. For example,
				// server ids 4 and 6 with local ids 4, 5 and 6 leave only 5 to append.
				if(arrRemindTotal!=null&&arrRemindTotal.size()>0)
				{
					LogUtil.logInfo(LOG_TAG, "arrRemindTotal.size() is " +arrRemindTotal.size());
					for(Object rtt:arrRemindTotal)
					{
						RemindItem rt = (RemindItem)rtt;
						LogUtil.logInfo(LOG_TAG, "arrRemindTotal reminderid is "+rt.reminder.getReminderId());
					
						boolean includefromtotal = false;
						for(Object rd:arrRemindToDisplay)
						{
							RemindItem rmdtoday = (RemindItem)rd;
							LogUtil.logInfo(LOG_TAG, "arrRemindTotal reminderid is "+rt.reminder.getReminderId());
							LogUtil.logInfo(LOG_TAG, "rmdtoday reminderid is "+rmdtoday.reminder.getReminderId());
							if(rt.reminder.getReminderId()==rmdtoday.reminder.getReminderId())
							{
								//两条提醒id相同，则不再加入
								includefromtotal = true;
							}
						}	
						if(!includefromtotal)
						{
							rt.today = false;
						arrRemindTotalToDisplay.add(rt);
						}
					}
				}
				
				if(arrRemindTotalToDisplay.size()>0)
				{
					// The leftovers are sorted by time of day and appended after the server items,
					// so the server's today rows come first.
					Collections.sort(arrRemindTotalToDisplay, new RemindAdjustedComparator());
					arrRemindToDisplay.addAll(arrRemindTotalToDisplay);
				}
				// An empty result clears the list in place rather than replacing it, so
				// showReminds then shows the empty text.
				if(arrRemindToDisplay.size()>0){
					LogUtil.logInfo(LOG_TAG, "arrRemindToDisplay.size() is " +arrRemindToDisplay.size());
					displayedReminds = arrRemindToDisplay;
				}else{
					displayedReminds.clear();
				}
				
				showReminds(displayedReminds);
				// Dismisses the progress shown in onResume or after a delete.
				dismissProgressAsync();
			}
			else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"pill/mycontact"))
			{//请求我的个人联系人信息
				LogUtil.logInfo(LOG_TAG, "onResponse pill/mycontact map is "+map.toString());
				Map data = DisplayUtils.getMap(map, "data");
				Map mapcontact = DisplayUtils.getMap(data, "my");
				HealthCareModel ownercontact = new HealthCareModel();
				
				// The owner record is saved, with owner flag 1, only when the reply has a
				// non-empty name; otherwise local data and the info text stay as they were.
				if(mapcontact!=null&&!TextUtils.isEmpty(DisplayUtils.getString(mapcontact, "name")))
					{
					ownercontact.setId(DisplayUtils.getInteger(mapcontact,"id"));
					ownercontact.setName(DisplayUtils.getString(mapcontact,"name"));
					ownercontact.setPhone(DisplayUtils.getString(mapcontact,"phone"));
					ownercontact.setCountry(DisplayUtils.getString(mapcontact,"country"));
					ownercontact.setState(DisplayUtils.getString(mapcontact,"province"));
					ownercontact.setCity(DisplayUtils.getString(mapcontact,"city"));
					ownercontact.setAddress(DisplayUtils.getString(mapcontact,"address"));//address
					ownercontact.setBirthDate(DisplayUtils.getString(mapcontact,"dob"));//birthday
					ownercontact.setPostCode(DisplayUtils.getString(mapcontact,"zipcode"));
					ownercontact.setOwnerFlag(1);
					MedicineDoctorTable.getInstance().save(ownercontact);
					
					// refreshMyInfo touches views, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							refreshMyInfo();
							
						}
					});
				}
			}
			else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"pill/alldoctor"))
			{//请求所有医生的信息
				LogUtil.logInfo(LOG_TAG, "onResponse pill/alldoctor map is "+map.toString());
				Map data = DisplayUtils.getMap(map, "data");
				ArrayList arrdoctors = DisplayUtils.getArrayList(data, "doctors");
				if(arrdoctors!=null&&arrdoctors.size()>0){
					for(Object contact:arrdoctors){
						// Type code 2 marks a doctor; doctors go to MedicineDoctorTable, the same
						// table refreshMyInfo reads the owner from.
						HealthCareModel doc = new HealthCareModel((Map)contact,2);
						MedicineDoctorTable.getInstance().save(doc);
					}
					
				}
			}
			else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"pill/allcontact"))
			{//请求所有联系人的信息
				LogUtil.logInfo(LOG_TAG, "onResponse pill/allcontact map is "+map.toString());
				Map data = DisplayUtils.getMap(map, "data");
				ArrayList arrcontacts = DisplayUtils.getArrayList(data, "contacts");
				if(arrcontacts!=null&&arrcontacts.size()>0){
					for(Object contact:arrcontacts){
						// Type code 1 marks a guardian, stored in MedicineGuardianTable.
						HealthCareModel tmpguard = new HealthCareModel((Map)contact,1);
						MedicineGuardianTable.getInstance().save(tmpguard);
					}
					
				}
			}
			else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"pill/deletereminder"))
			{//向服务器发送删除提醒请求
				LogUtil.logInfo(LOG_TAG, "onResponse pill/deletereminder map is "+map.toString());
				Map data = DisplayUtils.getMap(map, "data");
				long timestamp = DisplayUtils.getLong(data, "time");
				int reminderid = DisplayUtils.getInteger(data, "id");
				// A reply counts only when its time equals the stored deleteTimestamp, so a reply
				// for an earlier delete is ignored; on a match the reminders are fetched again,
				// which redraws the list through the pill/today branch.
				if(deleteTimestamp==timestamp)
				{
					showToast(R.string.med_delete_success,0);
					requestReminders();
				}
			}
			
			// Every branch ends here and returns false.
			return false;
	}

		@Override
		public boolean onSimpleResponse(ServerRequest request,
                HttpResponse httpResponse) {
			return false;
		}

		@Override
		public void onResponse(ServerRequest request, String string) {
			
		}
	};


	@Override
	protected void initNavBar()
    {
        navBar = (NavigationBarView)findViewById(R.id.nbv_medicine_remind_main);
        navBar.setNavTitle(R.string.med_medicine_remind);
        navBar.setNavRightTextColor(Color.WHITE);
        navBar.setNavRightTextVisible(true);
        navBar.setNavRightTextEnable(true);
    	// Starts as the edit label; onNavText2Clicked then switches it between btn_edit and
    	// btn_done.
    	navBar.setNavRightText(R.string.med_edit);
    }
	
	@Override
	protected void onNavText2Clicked() {
		// Flips editMode, updates the label and redraws at once so every row shows the new mode.
		if (editMode) {
			editMode = false;
			navBar.setNavRightText(R.string.btn_edit);
		} else {
			editMode = true;
			navBar.setNavRightText(R.string.btn_done);
		}
		refreshList();
	}
}
