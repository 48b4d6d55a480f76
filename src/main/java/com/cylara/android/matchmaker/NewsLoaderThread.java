/*
 * Gives NewsFragment a worker looper: it creates the ArticleLoadHandler on that looper, releases
 * startLatch so the fragment can send to it, and loops until WHAT_QUIT stops it.
 */
package com.cylara.android.matchmaker;

import android.os.Looper;

final class NewsLoaderThread extends Thread
{
	private NewsFragment fragment;
	public NewsLoaderThread(NewsFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public final void run()
	{
		Looper.prepare();
		
		fragment.workerHandler = new ArticleLoadHandler(fragment);
		
		fragment.startLatch.countDown();
		
		Looper.loop();
	}
}
