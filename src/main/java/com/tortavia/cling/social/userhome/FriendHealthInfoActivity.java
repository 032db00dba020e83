/*
 * Shows a friend's daily health records in a list, newest first, loading them thirty days at a
 * time. onCreate finds the views, reads the friend's id from the "userid" extra, titles the bar
 * and sets up the list. onResume requests the current window while nothing is loaded. A
 * data/health/get response is handled on the UI thread: its records are appended to
 * healthInfoList, the summary view is refreshed, and the adapter is cleared and refilled with the
 * whole sorted list. Scrolling to the end moves startTime and endTime one window back and requests
 * again, so these fields and healthInfoList are shared by the scroll listener, onResume and the
 * response handler.
 */
package com.tortavia.cling.social.userhome;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HeaderRecyclerAdapter;
import app.model2.HealthRecord;
import app.model2.UserProfile;
import app.net.ServerRequest;
import app.net.ResponseListener;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.UserBriefStatsView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

public class FriendHealthInfoActivity extends ClingFinalBaseActivity
{
    private final static String TAG = FriendHealthInfoActivity.class.getSimpleName();
    private int pageNo = 1;
    /**
     * The window is counted in seconds, where 30 * 24 * 3600 = 2,592,000. It starts thirty days
     * before today's start, and with endTime one second before today's start it covers the thirty
     * full days before today.
     */
    private long startTime = DateUtils.getTodayBeginSeconds() - 30 * 24 * 3600;
    private long endTime = DateUtils.getTodayBeginSeconds() - 1;
    /**
     * Holds every record from every page loaded so far. Nothing here clears it, so each response
     * appends to it and the adapter is rebuilt from the full list.
     */
    private ArrayList healthInfoList = new ArrayList();
    private RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    HealthInfoAdapter adapter;
    private int userId;
    private UserBriefStatsView briefStatsView;

    private ResponseListener responseListener = new ResponseListener()
    {
        @Override
        public void onFileDownloadResponse( ServerRequest request, Object data )
        {

        }

        @Override
        public void onNetworkFailed( ServerRequest request, Object data )
        {
            // Only the progress is dismissed; a window already moved back by the scroll listener
            // stays moved.
            dismissProgressAsync();
        }

        @Override
        public boolean onResponse( ServerRequest request,  HashMap map )
        {
            dismissProgressAsync();
            // A prefix match, so the request still matches when parameters follow the path.
            if ( request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "data/health/get" ) )
            {
                // Goes through the tag enabled in onCreate and prints the whole response map.
                LogUtil.logInfo( TAG, "ClingResonse data/health/get map is " + map.toString() );
                Object value = map.get( "data" );
                if ( value != null )
                {
                    final Map dataMap = (Map)value;
                    // Parsing and the view work are both posted to the UI thread below, so
                    // healthInfoList is only touched there.
                    FriendHealthInfoActivity.this.runOnUiThread( new Runnable()
                    {
                        public void run()
                        {
                            parseRecords( dataMap );
                            bindBriefStats( dataMap );
                            // Because healthInfoList holds all pages, the adapter is emptied first
                            // and refilled with the sorted list, so earlier items are not added
                            // twice.
                            adapter.clearItems();
                            BeginTimeComparator comparator = new BeginTimeComparator();

                            Collections.sort( healthInfoList, comparator );
                            adapter.addItems( healthInfoList );

                        }
                    } );

                }

            }
            return false;
        }

        @Override
        public void onResponse( ServerRequest request,  String response )
        {

        }

        @Override
        public boolean onSimpleResponse( ServerRequest request,  HttpResponse response )
        {
            return false;
        }
    };

    private void parseRecords( Map map )
    {
        // Records sit in a "data" list inside the response's "data" map; a missing or empty list
        // adds nothing.
        ArrayList arrayList = DisplayUtils.getArrayList( map, "data" );

        if ( arrayList != null && arrayList.size() > 0 )
        {
            Iterator iterator = arrayList.iterator();
            while ( iterator.hasNext() )
            {
                Map next = (Map)iterator.next();
                HealthRecord record = new HealthRecord();
                record.beginTime = DisplayUtils.getLong( next, "beginTime" );
                record.sleepTotal = DisplayUtils.getInt( next, "sleepTotal" );
                record.stepTotal = DisplayUtils.getInt( next, "stepTotal" );
                record.caloriesTotal = DisplayUtils.getDouble( next, "caloriesTotal" );
                record.heartRate = DisplayUtils.getInt( next, "heartRate" );
                record.skinTemperature = DisplayUtils.getFloat( next, "skinTemperature" );
                // Blood pressure comes as a nested "BP" map holding hbp and lbp.
                Map bpMap = DisplayUtils.getMap( next, "BP" );
                record.bpHighPressure = DisplayUtils.getInt( bpMap, "hbp" );
                record.bpLowPressure = DisplayUtils.getInt( bpMap, "lbp" );
                record.distanceTotal = DisplayUtils.getInt( next, "distanceTotal" );
                healthInfoList.add( record );
            }

        }
    }

    // newest records first
    class BeginTimeComparator implements Comparator
    {
        public int compare( Object obj1, Object obj2 )
        {
            HealthRecord record1 = (HealthRecord)obj1;
            HealthRecord record2 = (HealthRecord)obj2;
            // Comparing instead of subtracting keeps large long beginTime values from overflowing
            // an int result; a record at 2000 sorts before one at 1000.
            if ( record1.beginTime > record2.beginTime )
            {
                return -1;
            }
            else if ( record1.beginTime < record2.beginTime )
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }

    private void setupRecyclerView()
    {
        // A vertical, non-reversed layout, so position 0 at the top holds the newest record.
        layoutManager = new LinearLayoutManager( this, RecyclerView.VERTICAL, false );
        recyclerView.setLayoutManager( layoutManager );
        recyclerView.setItemAnimator( new DefaultItemAnimator() );
        recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged( RecyclerView recyclerView, int newState )
            {
                super.onScrollStateChanged( recyclerView, newState );
                // at the end of the list, load the preceding 30 days
                if ( ( newState == RecyclerView.SCROLL_STATE_IDLE )
                     && ( layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1 ) )
                {

                    // With no items, findLastVisibleItemPosition returns -1 and getItemCount() - 1
                    // is also -1, so the end check passes.
                    LogUtil.logInfo( TAG, "getLastPosition" );

                    // endTime must come from the old startTime before startTime moves. With
                    // startTime S, the next window runs from S - 2,592,000 to S - 1, just before
                    // the one already loaded.
                    endTime = startTime - 1;
                    startTime -= 30 * 24 * 3600;
                    // The window has already moved even when networkRequester is null, in which
                    // case no request is made for it.
                    if ( networkRequester != null )
                    {
                        showDefaultProgress();
                        networkRequester.requestFriendHealth( userId, startTime, endTime, responseListener );
                    }
                }
            }
        } );
        // An existing adapter is kept, so its items survive a second setup call.
        if ( adapter == null )
        {
            adapter = new HealthInfoAdapter();
        }
        recyclerView.setAdapter( adapter );
    }

    private void readUserId()
    {
        Intent intent = getIntent();
        if ( intent != null )
        {
            Bundle bun = intent.getExtras();
            if ( bun != null )
            {
                // Bundle.getInt returns 0 for a missing key, and userId also stays 0 when there is
                // no intent or no extras.
                userId = bun.getInt( "userid" );
            }
        }
    }

    private void bindViews()
    {
        briefStatsView = (UserBriefStatsView)findViewById( R.id.view_brief_stats );
        recyclerView = (RecyclerView)findViewById( R.id.rv_health_info );
    }

    private void bindBriefStats( Map map )
    {
        if ( map != null )
        {
            UserProfile profile = new UserProfile();
            profile.signupTime = DisplayUtils.getLong( map, "signuptime" );
            // These totals use snake_case keys at the top of the "data" map, unlike the camelCase
            // record keys.
            profile.totalSteps = DisplayUtils.getInt( map, "total_step" );
            profile.totalDistance = DisplayUtils.getInt( map, "total_distance" );
            briefStatsView.bind( profile );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        LogUtil.enableTag( TAG );
        // bindViews must run before setupRecyclerView, which uses recyclerView, and readUserId
        // must run before onResume requests data for userId.
        bindViews();
        readUserId();
        navBar.setNavTitle( R.string.health_info_label );
        setupRecyclerView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A resume requests whatever window startTime and endTime hold, while nothing is loaded yet.
        if ( networkRequester != null && healthInfoList.isEmpty() )
        {
            showDefaultProgress();
            networkRequester.requestFriendHealth( userId, startTime, endTime, responseListener );
        }
    }

    @Override
    protected void initNavBar()
    {
        navBar = (NavigationBarView)findViewById( R.id.nav_bar );
    }

    @Override
    protected void onRefresh()
    {

    }

    @Override
    protected void setActivityContentLayout()
    {
        this.setContentView( R.layout.activity_friend_healthinfo );
    }

    class HealthInfoAdapter extends HeaderRecyclerAdapter
    {
        @Override
        public void bindItem( RecyclerView.ViewHolder holder, int position,  Object data )
        {
            // Holders of other types are left untouched, so only HealthInfoViewHolder rows receive
            // record data.
            if ( holder instanceof HealthInfoViewHolder )
            {
                HealthRecord record = (HealthRecord)data;
                ( (HealthInfoViewHolder)holder ).bind( record );
            }

        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(  ViewGroup parent, int viewType )
        {
             // Inflating with the parent but without attaching keeps the item root's layout params
             // from the XML.
             View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_healthinfo, parent, false );
            return new HealthInfoViewHolder( view );
        }

        class HealthInfoViewHolder extends HeaderViewHolder
        {

            TextView date;
            TextView sleep;
            TextView steps;
            TextView calories;
            TextView heartRate;
            TextView sourceLabel;
            TextView extraValue;
            TextView distance;

            public void bind( HealthRecord record )
            {
                this.date.setText( DateUtils.formatDate( record.beginTime ) );
                // Each value is first formatted to text and then turned into a spannable with the
                // same 9 and -1 arguments for every field.
                String textStr = TimeFormat.formatHourMinuteShort( record.sleepTotal );
                sleep.setText( ClingCommonUtil.formatSpannableString( textStr, 9, -1 ) );
                textStr = ClingCommonUtil.formatCountWithUnit( record.stepTotal );
                steps.setText( ClingCommonUtil.formatSpannableString( textStr, 9, -1 ) );
                textStr = ClingCommonUtil.formatCountKg( record.caloriesTotal );
                calories.setText( ClingCommonUtil.formatSpannableString( textStr, 9, -1 ) );
                textStr = ClingCommonUtil.formatCountLabel( record.heartRate );
                heartRate.setText( ClingCommonUtil.formatSpannableString( textStr, 9, -1 ) );
                // HICA/HICL devices report blood pressure instead of skin temperature
                if ( ( !TextUtils.isEmpty( record.clingId ) )
                     && ( ( record.clingId.substring( 0, 4 ).equals( "HICA" ) ) || ( record.clingId.substring( 0, 4 )
                        .equals( "HICL" ) ) ) )
                {
                    sourceLabel.setText( getResources().getString( R.string.bp_label ) );
                    // Builds text such as 120/80 followed by the localized mmHg string.
                    textStr = record.bpHighPressure + "/" + record.bpLowPressure
                              + getResources().getString( R.string.mmHg );
                }
                else
                {
                    // This branch leaves sourceLabel unchanged, so it shows whatever text the
                    // layout or an earlier bind left there.
                    textStr = ClingCommonUtil.formatOneDecimalUnit( record.skinTemperature );
                }
                extraValue.setText( ClingCommonUtil.formatSpannableString( textStr, 9, -1 ) );
                textStr = ClingCommonUtil.formatDistance( record.distanceTotal );
                distance.setText( ClingCommonUtil.formatSpannableString( textStr, 9, -1 ) );
            }

            /**
             * Looks up each row view once per holder, so bind only has to set text.
             */
            public HealthInfoViewHolder(View itemView)
            {
                super( itemView );
                date = (TextView)itemView.findViewById( R.id.tv_date );
                sleep = (TextView)itemView.findViewById( R.id.tv_sleep_time );
                steps = (TextView)itemView.findViewById( R.id.tv_pedo_step );
                calories = (TextView)itemView.findViewById( R.id.tv_calories_cost );
                heartRate = (TextView)itemView.findViewById( R.id.tv_heart_rate );
                sourceLabel = (TextView)itemView.findViewById( R.id.tv_source_label );
                extraValue = (TextView)itemView.findViewById( R.id.tv_bp_or_skin_temperature );
                distance = (TextView)itemView.findViewById( R.id.tv_travel_distance );
            }
        }
    }
}
