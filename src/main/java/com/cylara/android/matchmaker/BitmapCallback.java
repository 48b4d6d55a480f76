/*
 * Notified with a CachedBitmap once its load has finished.
 */
package com.cylara.android.matchmaker;

public interface BitmapCallback
{

    public abstract void onBitmapLoaded(CachedBitmap cachedbitmap);
}
