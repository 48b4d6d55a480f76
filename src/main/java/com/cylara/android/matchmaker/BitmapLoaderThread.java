package com.cylara.android.matchmaker;

import android.os.Looper;

/**
 * Loader thread that creates loaderHandler on its own looper and then releases getBitmap.
 */
final class BitmapLoaderThread extends Thread
{

    private BitmapLoaderThread()
    {
    }

    BitmapLoaderThread(byte byte0)
    {
        this();
    }

    @Override
	public final void run()
    {
        Looper.prepare();
        BitmapCache.loaderHandler = new BitmapLoadHandler((byte)0);
        // Counts down only after the assignment, so waiters see a non-null handler.
        BitmapCache.initLatch.countDown();
        Looper.loop();
    }
}
