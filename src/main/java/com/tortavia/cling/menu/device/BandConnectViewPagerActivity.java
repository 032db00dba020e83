/*
 * Hosts a single-page swipe view whose pages come from the layout ids in ViewsResID, with a
 * pairing title on the navigation bar. onCreate calls inflateViewList first and then
 * initViewPager, so the adapter gets a list that already holds every page. The service and network
 * hooks do nothing here.
 */
package com.tortavia.cling.menu.device;

import app.adapter.SimpleListAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class BandConnectViewPagerActivity extends ClingBleBaseActivity {
	private static final String TAG = BandConnectViewPagerActivity.class.getSimpleName();

	/**
	 * Each id becomes one page, and the array order is the page order. With one entry, the pager
	 * has exactly one page.
	 */
	public static final int[] ViewsResID = {
										R.layout.device_cling_band_connect_mainview,
	};

	private ClingViewPager viewPager;
	/**
	 * Raw list of inflated Views, index-aligned with ViewsResID. Nothing clears it, so a second
	 * inflateViewList call would append a second set of pages.
	 */
	private List viewList = new ArrayList<>();

	@Override
	protected void onServiceReady(){

	}

	@Override
	protected void onNetworkReady(){

	}

	private void inflateViewList(){
		for (int mRes = 0;mRes < ViewsResID.length;mRes++){
			// Inflated with a null parent, so the page gets no layout params from a container
			// until the pager attaches it.
			View mView = LayoutInflater.from(this).inflate(ViewsResID[mRes],null);
			viewList.add(mView);
		}
		LogUtil.logInfo(TAG, "mViewList size is " + viewList.size());
	}

	private void initViewPager(){
		viewPager = (ClingViewPager) findViewById(R.id.cling_device_do_connect_viewpager);
		SimpleListAdapter mAdapter = new SimpleListAdapter(viewList);
		viewPager.setAdapter(mAdapter);
	}

	@Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.device_joinband_mainview_navbar);
        navBar.setNavTitle(R.string.alert_pair_band);

        };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.enableTag(TAG);

		inflateViewList();
		initViewPager();

	}

	@Override
	protected void setActivityContentLayout(){
		setContentView(R.layout.viewcreator_main_view2);
	}

}
