/*
 * Hosts BitmapCache's load handler on a dedicated looper thread, so bitmap loading stays off the
 * callers' threads.
 */
package com.cylara.android.matchmaker;

import android.os.Looper;

/**
 * Loader thread that creates loaderHandler on its own looper and then releases getBitmap.
 */
final class BitmapLoaderThread extends Thread
{


    @Override
	public final void run()
    {
        // prepare must come before the handler is built, so the handler binds to this thread's
        // looper.
        Looper.prepare();
        BitmapCache.loaderHandler = new BitmapLoadHandler();
        // Counts down only after the assignment, so waiters see a non-null handler.
        BitmapCache.initLatch.countDown();
        Looper.loop();
    }
}
