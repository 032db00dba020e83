/*
 * Shows a paged list of blog summaries and opens the detail screen for a tapped item. The cached
 * first page is parsed at creation, and a refresh from page 1 runs when the network becomes ready
 * unless cached data is shown and no refresh is wanted. Each list response advances pageNumber;
 * handleListData then either replaces or appends, depending on that updated number. Rows are
 * rebuilt on the UI thread into a single map that holds all summaries.
 */
package com.tortavia.cling.social.tip;

import app.adapter.FeedItemAdapter;

import app.model.ArticleList;

import android.os.Bundle;

import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class BlogListActivity extends ClingFinalBaseActivity
{
	/** Tag string for logging */
	private static final String TAG = "BlogListActivity";

	/** Current page number */
	private int pageNumber = 0;

	/** Adapter for the blog list */
	private FeedItemAdapter listAdapter;

	/** Blog list */
	private ArticleList listData;

	/** setup blog list adapter
	 * 
	 * @param listData list of blogs
	 */
	private void setupAdapter( ArrayList listData )
	{
		this.listAdapter = new FeedItemAdapter( this, listData );
	}

	/**
	 * Returns null when nothing has been loaded, which makes refreshListView do nothing; otherwise
	 * one row map under "bloglist" holds all summaries.
	 */
	private ArrayList buildListItems()
	{
		ArrayList ret = null;
		HashMap dataBundle;
		if ( this.listData != null )
		{
			ret = new ArrayList();
			dataBundle = new HashMap();
			dataBundle.put( "bloglist", this.listData.summaries );
			ret.add( dataBundle );
		}

		return ret;
	}

	private void requestList()
	{
		if ( this.networkRequester != null )
		{
			// Requests pages of 15 summaries.
			this.networkRequester.requestBlogList( this.pageNumber, 15, this.responseCallback );
		}
	}

	/**
	 * Handle round trip result of blog list
	 * @param tempResult round trip result
	 */
	@SuppressWarnings( "rawtypes" )
	private void handleListData( Map tempResult )
	{
		if ( tempResult == null )
		{
			return;
		}

		final Map result = ( (Map)tempResult.get( "data" ) );
		if ( result != null )
		{
			ArticleList tempList = new ArticleList( result );
			// The response handler has already advanced pageNumber, so a first page reaches here
			// with 2 and replaces the list, while page 2 arrives with 3 and is appended.
			if ( ( this.listData == null ) || ( this.listData.summaries == null ) || ( this.pageNumber <= 2 ) )
			{
				this.listData = tempList;
			}
			else
			{
				this.listData.totalCount = tempList.totalCount;
				// totalCount follows the newest page, while summaries accumulate.
				this.listData.summaries.addAll( tempList.summaries );
			}
		}
	}

	private void loadCachedList()
	{
		// A missing cache entry is passed on as null, which handleListData ignores.
		handleListData( getCachedMap( TAG ) );
	}

	private void refreshListView()
	{
		runOnUiThread( new Runnable()
		{
			@Override public void run()
			{
				ArrayList listData = BlogListActivity.this.buildListItems();
				if ( listData != null )
				{
					if ( BlogListActivity.this.listAdapter == null )
					{
						BlogListActivity.this.setupAdapter( listData );
						BlogListActivity.this.listView.setAdapter( BlogListActivity.this.listAdapter );
					}
					else
					{
						BlogListActivity.this.listAdapter.updateData( listData );
					}
				}
			}
		} );
	}

	/** Event handler for clicking on an item in the blog list
	 * 
	 * @param position Index of the item that was clicked
	 */
	@Override
	protected void onItemClicked( int position )
	{
		// Positions are shifted by one: position 0 is ignored and position n maps to adapter item
		// n-1.
		if ( position <= 0 )
		{
			return;
		}

		Object dataItem = this.listAdapter.getItem( position - 1 );
		if ( dataItem == null )
		{
			return;
		}

		ArticleList.ArticleSummary dataBundle = (ArticleList.ArticleSummary)dataItem;
		Bundle idBundle = new Bundle();
		// The "id" extra is what BlogDetailsActivity reads to choose its article.
		idBundle.putInt( "id", dataBundle.id );
		openActivityWithBundle( BlogDetailsActivity.class, idBundle );
	}

	/** The network response handler for blog requests */
	protected ResponseListener responseCallback = new ResponseListener()
	{
		@Override
		public boolean onSimpleResponse( ServerRequest request,
				HttpResponse responseString )
		{
			return false;
		}

		@Override
		public void onResponse( ServerRequest request, String responseString )
		{

		}

		@SuppressWarnings( "rawtypes" )
		@Override
		public boolean onResponse( ServerRequest request, HashMap headerData )
		{
			dismissProgressAsync();
			stopRefresh();
			stopLoadMore();

			// Only the list URL is handled; other responses just stop the indicators.
			if ( request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "blog/article/list" ) )
			{
				finishListLoading();

				// Only page 1 is cached, under TAG, and pageNumber then becomes 2; each later page
				// adds one, so after page 2 it is 3.
				if ( BlogListActivity.this.pageNumber <= 1 )
				{
					// cache first page data
					saveCache( TAG, headerData );
					BlogListActivity.this.pageNumber = 2;
				}
				else
				{
					BlogListActivity.this.pageNumber += 1;
				}
				handleListData( headerData );
				refreshListView();
			}

			return false;
		}

		@Override
		public void onFileDownloadResponse( ServerRequest request, Object result )
		{

		}

		@Override
		public void onNetworkFailed( ServerRequest request, Object error )
		{
			stopRefresh();
			stopLoadMore();
			showErrorMessage( error );
		}
	};

	@Override
	protected void onLoadMore( boolean needsInit )
	{
		// Before the first page has loaded, pageNumber is 0 or 1, so page 2 is requested instead.
		if ( this.pageNumber < 2 )
		{
			this.pageNumber = 2;
		}
		requestList();
	}

	@Override
	protected void onRefresh()
	{
		// Resets paging so the response is cached and replaces the list.
		this.pageNumber = 1;
		requestList();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		LogUtil.enableTag( TAG );

		this.navBar.setNavTitle( R.string.blog_nav );
		// The TAG is shared with the cache key, so the last-update label and cached data belong
		// together.
		this.listView.setLastUpdateTag( TAG );
		loadCachedList();
	}

	@Override
	protected void onNetworkReady()
	{
		if ( this.networkRequester != null )
		{
			if ( this.listData != null )
			{
				if ( this.listAdapter == null )
				{
					refreshListView();
				}

				// cached data is shown; only reload when refreshing is wanted
				if ( !DisplayUtils.shouldRefresh() ) return;
			}
			// onRefresh is used instead of requestList, so a stale pageNumber is not sent.
			onRefresh();
		}
	}
}
