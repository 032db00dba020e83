/*
 * Shows one blog article and its comments in a pull-to-refresh list, for the article id passed in
 * the "id" intent extra. At creation the cached first-page response is parsed so content can
 * appear before any request. When the network becomes ready, a fresh page 1 is fetched unless
 * cached data is already shown and no refresh is wanted. Every detail response passes through
 * responseCallback, which caches page 1, merges it into articleData and rebuilds the list rows on
 * the UI thread. Praise and comment submissions trigger a reload from page 1.
 */
package com.tortavia.cling.social.tip;

import app.adapter.PlaceholderAdapter;

import app.model.ArticleDetail;

import android.content.Intent;
import android.os.Bundle;

import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import share.ActivityResultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.MemberProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class BlogDetailsActivity extends ClingFinalBaseActivity
{
	/** Tag string for logging */
	private static final String TAG = "BlogDetailsActivity";

	/**
	 * Page of comments to request next; 1 is the first page, and onRefresh resets it to 1.
	 */
	private int pageNumber = 1;
	/**
	 * Stays 0 until onCreate reads the intent extra; requestDetail sends nothing while it is 0 or
	 * less.
	 */
	private int articleId = 0;
	private String urlFormat = "http://m.blog.wearable.example/article/detail/%d";

	/** Adapter for the blog detail list */
	private PlaceholderAdapter detailAdapter;
	/** Data list for the blog detail list */
	private ArrayList listData = null;
	/** Article details */
	private ArticleDetail articleData;

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		ActivityResultHandler.handleResult( requestCode, resultCode, data );
	}

	@Override
	protected void setActivityContentLayout()
	{
		setContentView( R.layout.activity_blog_details );
	}

	/**
	 * Builds the adapter once, wiring in the content action listener and the network service so
	 * rows can act on the article.
	 */
	private void setupAdapter( ArrayList listData )
	{
		this.detailAdapter = new PlaceholderAdapter( this, listData, 0, null, null );
		this.detailAdapter.showTag = true;
		this.detailAdapter.setListener( this.contentActionListener );
		this.detailAdapter.attachActivity( this, this.networkService );
	}

	/**
	 * Build data list to display into the list-view.
	 */
	private void buildListData()
	{
		// add article detail header
		if ( this.articleData != null)
		{
			// The list always starts with this header row map, followed by a single row that holds
			// the article content.
			HashMap headerData = new HashMap();
			headerData.put( "topnull", Integer.valueOf( 0 ) );

			if ( this.listData == null )
			{
				this.listData = new ArrayList();
			}
			// Clearing before adding keeps exactly two rows, however many times this runs; with no
			// articleData the previous rows stay untouched.
			this.listData.clear();
			this.listData.add( headerData );

			// add blog summary
			this.contentList.clear();
			ArticleDetail detail = this.articleData;
			// Comments, praises and the author's nickname and avatar are copied onto the content
			// object, so the row renders everything from that one object.
			detail.content.comments = detail.comments;
			MemberProfile user = this.articleData.author;
			detail.content.nickname = user.nickname;
			detail.content.praises = detail.praises;
			detail.content.avatar = user.avatar;
			this.contentList.add( this.articleData.content );

			HashMap linkData = new HashMap();
			linkData.put( "articlelist", this.contentList );
			this.listData.add( linkData );
		}
	}

	@Override
	protected void initNavBar()
	{
		this.navBar = ( (NavigationBarView)findViewById( R.id.nav_bar_blog_details ) );
	}

	@Override
	protected void initListView()
	{
		this.listView = ( (XListView)findViewById( R.id.xlist ) );
	}

	private void requestDetail()
	{
		if ( ( this.networkRequester != null ) && ( this.articleId > 0 ) )
		{
			// Requests pages of 15 comments for the current page number.
			this.networkRequester.requestBlogDetails( this.articleId, this.pageNumber, 15, this.responseCallback );
		}
	}

	/**
	 * Moves to the following page and requests it: a pageNumber of 0 or 1 becomes 2, and 3 becomes
	 * 4.
	 */
	private void nextPage()
	{
		if ( this.pageNumber <= 1 )
		{
			this.pageNumber = 2;
		}
		else
		{
			this.pageNumber += 1;
		}

		requestDetail();
	}

	@Override
	protected void submitComment( int id, String comment )
	{
		// A null or empty comment is dropped without a request.
		if ( ( this.networkRequester == null ) || ( comment == null ) || ( comment.length() <= 0 ) )
		{
			return;
		}

		this.networkRequester.submitBlogComment( id, comment, this.responseCallback );
	}

	private String cacheKey()
	{
		// The key is unique per article, so articleId 42 gives "BlogDetailsActivity_42".
		return String.format( Locale.US, TAG + "_" + this.articleId );
	}

	private void loadCachedDetail()
	{
		Map tempResult = getCachedMap( cacheKey() );
		if ( tempResult != null )
		{
			handleDetailData( tempResult );
		}
	}

	/** handle the round trip result
	 * 
	 * @param tempResult round trip result
	 */
	private void handleDetailData( Map tempResult )
	{
		if ( tempResult == null )
		{
			return;
		}

		// Only the "data" map of the response is parsed; a response without it leaves articleData
		// unchanged.
		final Map data = ( (Map)tempResult.get( "data" ) );
		if ( data != null )
		{
			ArticleDetail detail2 = new ArticleDetail( data );
			// Later pages merge into articleData once page 1 or the cache has set it.
			if ( ( this.pageNumber <= 1 ) || ( this.articleData == null ) )
			{
				this.articleData = detail2;
			}
			else
			{
				// On later pages, praises are replaced only when the new page has some, while
				// comments are appended, so 15 comments from page 1 plus 15 from page 2 give 30.
				if ( ( detail2.praises != null ) && ( detail2.praises.size() > 0 ) )
				{
					this.articleData.praises.clear();
					this.articleData.praises.addAll( detail2.praises );
				}

				if ( ( detail2.comments != null ) && ( detail2.comments.size() > 0 ) )
				{	
					// Make sure that the record buffer is created.
					// If we already have the first page, but we don't have the content,
					// this will crash
					if ( this.articleData.comments == null ) this.articleData.comments = new ArrayList();
					this.articleData.comments.addAll( detail2.comments );
				}

				// totalCount always takes the newest page's value.
				this.articleData.totalCount = detail2.totalCount;
			}
		}
	}

	/** Cache round trip result of blog details
	 * 
	 * @param headerData The map data to be cached
	 */
	private void cacheDetailData( Map headerData )
	{
		if ( headerData == null )
		{
			return;
		}

		saveCache( cacheKey(), headerData );
	}

	private void refreshDetailView()
	{
		// Posted to the UI thread so the adapter and list view are only touched there.
		runOnUiThread( new Runnable()
		{
			@Override public void run()
			{
				BlogDetailsActivity.this.buildListData();
				// The first call creates and attaches the adapter; later calls only hand it the
				// rebuilt rows.
				if ( detailAdapter == null )
				{
					BlogDetailsActivity.this.setupAdapter( BlogDetailsActivity.this.listData );
					if ( detailAdapter != null )
					{
						BlogDetailsActivity.this.listView.setAdapter( BlogDetailsActivity.this.detailAdapter );
					}
				}
				else
				{
					detailAdapter.updateData( BlogDetailsActivity.this.listData );
				}
			}
		} );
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

			// Responses are told apart by URL prefix, since one listener serves detail, praise and
			// comment requests.
			if ( request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "blog/article/detail" ) )
			{
				finishListLoading();

				// Only page 1 is cached, so the cache never holds appended comment pages.
				if ( pageNumber <= 1 )
				{
					cacheDetailData( headerData );
				}
				handleDetailData( headerData );
				refreshDetailView();
			}
			else if ( request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "blog/article/praise" )
					|| ( request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "social/submit" ) ) )
			{
				dismissProgressAsync();
				// After a praise or comment succeeds, the article is reloaded from page 1 to show
				// the change.
				onRefresh();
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
			// Both refresh and load-more indicators are stopped, since either could have started
			// the failed request.
			stopRefresh();
			stopLoadMore();
			showErrorMessage( error );
		}
	};

	@Override
	protected void onLoadMore( boolean needsInit )
	{
		// needsInit is ignored; every load-more moves forward one page.
		nextPage();
	}

	@Override
	protected void onRefresh()
	{
		this.pageNumber = 1;
		requestDetail();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		LogUtil.enableTag( TAG );

		this.isContentMode = true;

		// getExtras() is assumed non-null; an id of 0 or less closes the screen.
		this.articleId = getIntent()
				.getExtras()
				.getInt( "id" );
		if ( this.articleId <= 0 )
		{
			closeActivity();
		}

		this.navBar.setNavTitle( R.string.blog_details_nav );

		this.listView.setPullLoadEnable( true );
		this.listView.setLastUpdateTag( cacheKey() );
		// Shows cached data immediately; the network request waits for onNetworkReady.
		loadCachedDetail();
	}

	@Override
	protected void onNetworkReady()
	{
		if ( this.networkRequester != null )
		{
			if ( this.articleData != null)
			{
				// The cache may have filled articleData before the list view had an adapter, so it
				// is displayed here.
				if ( detailAdapter == null )
				{
					refreshDetailView();
				}

				// cached data is shown; only reload when refreshing is wanted
				if ( !DisplayUtils.shouldRefresh() ) return;
			}
			// Reached when nothing is cached, or when DisplayUtils asks for a refresh.
			requestDetail();
		}
	}
}
