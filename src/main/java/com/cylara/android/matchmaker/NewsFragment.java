/*
 * Shows the news article list and keeps it fresh. The first load creates the NewsResultHandler,
 * starts a NewsLoaderThread and blocks on startLatch until that thread has set workerHandler, then
 * sends WHAT_LOAD to it. The result comes back through uiHandler, which stores the articles and
 * lastLoadTime. The loading flag keeps a second load from being queued while one is running, and
 * cached articles are dropped after an hour. onDestroy sends WHAT_QUIT to the front of the worker
 * queue and joins the thread.
 */
package com.cylara.android.matchmaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class NewsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.RecyclerListener, AdapterView.OnItemClickListener
{
	int screenWidth, imageHeight;
	LayoutInflater inflater;
	Handler uiHandler, workerHandler;
	CountDownLatch startLatch;
	
	private NewsLoaderThread loaderThread;

	ArrayList<Article> articles;
	long lastLoadTime;
	boolean loading = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// For example, a width of 1080 px gives 9 * 1080 / 16 = 607 px; integer division rounds
		// down.
		imageHeight = 9 * screenWidth / 16;
		
		loadIfNeeded();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@SuppressLint("ResourceAsColor")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.frgnews, container, false);
		
		((ListView)v.findViewById(R.id.list)).setOnItemClickListener(this);
		((ListView)v.findViewById(R.id.list)).setRecyclerListener(this);
		
		SwipeRefreshLayout srl = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
		srl.setOnRefreshListener(this);
		srl.setColorSchemeColors(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);
		srl.setProgressBackgroundColor(android.R.color.transparent);
		
		return v;
	}
	
	@Override
	public void onDestroy()
	{
		if (loaderThread != null)
		{
			Message msg = new Message();
			msg.what = ArticleLoadHandler.WHAT_QUIT;
			// Putting the quit at the front makes the worker handle it before any queued load;
			// join then waits for its looper to stop.
			workerHandler.sendMessageAtFrontOfQueue(msg);
			
			try
			{
				loaderThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			loaderThread = null;
			uiHandler = null;
			startLatch = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		AnalyticsTracker.trackEvent(getActivity(), "News", "Touched Article", "Touched Article");
		
		// Positions map straight onto articles because this list has no header row.
		ActArticle.launch(getActivity(), articles.get(position));
	}

	
	/**
	 * Clearing the picture of a row that leaves the screen keeps the recycled row from briefly
	 * showing the old image.
	 */
	@Override
	public void onMovedToScrapHeap(View v)
	{
		((CachedImageView) v.findViewById(R.id.pic)).setCachedImage(null);
	}
	
	@Override
	public void onRefresh()
	{
		View v = getView();
		if (v != null)
			((SwipeRefreshLayout) v.findViewById(R.id.swiperefresh)).setRefreshing(false);
		
		reloadArticles();
	}
	
	private void loadIfNeeded()
	{
		// Once an hour has passed since lastLoadTime the cache is cleared; before any load
		// lastLoadTime is 0, so the test passes, and articles is null anyway.
		if (System.currentTimeMillis() > lastLoadTime + 60 * 60 * 1000)
		{
			lastLoadTime = 0;
			articles = null;
		}
		
		if (!isDetached() && articles == null && !loading)
		{
			ActMain main = (ActMain) getActivity();
			if (MyApplication.instance.prefs.user != null)
			{
				if (loaderThread == null)
				{
					uiHandler = new NewsResultHandler(this);
					
					startLatch = new CountDownLatch(1);
					loaderThread = new NewsLoaderThread(this);
					loaderThread.start();

					try
					{
						// Waiting here makes sure workerHandler has been set before the send below
						// uses it.
						startLatch.await();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				// loading is set before refreshList runs, so the "no news" view stays hidden
				// during the load; NewsResultHandler clears it.
				loading = true;
				main.showBusy();
				Message msg = new Message();
				msg.what = ArticleLoadHandler.WHAT_LOAD;
				workerHandler.sendMessage(msg);
			}
		}
		
		// Runs on every call, so the list gets a new adapter even when nothing was loaded.
		refreshList();
	}

	final void refreshList()
	{
		View v = getView();
		if (v != null)
		{
			((ListView)v.findViewById(R.id.list)).setAdapter(new ArticleAdapter(this));
			
			// "No news" shows only when no load is running and the list is null or empty.
			v.findViewById(R.id.nonews).setVisibility(!loading && (articles == null || articles.size() <= 0) ? View.VISIBLE : View.GONE);
		}
	}

	public final void reloadArticles()
	{
		// Clearing the list makes loadIfNeeded start a load even within the hour, unless one is
		// already running.
		articles = null;
		loadIfNeeded();
	}
}
