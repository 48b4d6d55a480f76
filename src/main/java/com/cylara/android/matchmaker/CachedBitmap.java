/*
 * One cache entry: the decoded Bitmap, its request parameters, file location, memory estimate and
 * state flags, plus the callbacks waiting on it. BitmapCache and BitmapHandler read and write
 * these fields directly, and recycle keeps memoryUsed and bitmapsByKey in step.
 */
package com.cylara.android.matchmaker;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class CachedBitmap
{
    public CachedBitmap()
    {
        bitmap = null;
        filePath = null;
        loading = false;
        canceled = false;
        removed = false;
        callbacks = new ArrayList<>();
    }

    public static String buildKey(String url, int reqWidth, int reqScale, int reqHeight, int targetWidth, int targetHeight, 
            boolean forceReload)
    {
	    // Fields are joined with spaces: reqHeight 0, reqWidth 0, scale 1 and targets 1080 x 1920
	    // give "0 0 1 <url> 1080 1920 false".
	    return reqHeight + " " + reqWidth + " " + reqScale + " " + url + " " + targetWidth + " " + targetHeight + " " + forceReload;
    }

    public final String getKey()
    {
        // Key fields must not change after the entry is stored, or recycle(true) would remove
        // under a different key.
        return buildKey(url, reqWidth, reqScale, reqHeight, targetWidth, targetHeight, forceReload);
    }

    public final void addCallback(BitmapCallback bitmapcallback)
    {
        if(canceled)
        {
            throw new AssertionError("attaching to a canceled bmp");
        } else
        {
            callbacks.add(bitmapcallback);
            return;
        }
    }

    public final void recycle(boolean remove)
    {
        // A loading entry's pixels cannot be freed yet; canceled tells BitmapHandler to free them
        // when the load ends.
        if(loading)
        {
            if(callbacks.size() > 0)
                throw new AssertionError("canceling but still has views");
            canceled = true;
        } else
        if(bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
        // The estimate is released in every case, so a second call subtracts 0.
        BitmapCache.memoryUsed -= memorySize;
        memorySize = 0;
        if(remove && !removed)
        {
            removed = true;
            BitmapCache.bitmapsByKey.remove(getKey());
        }
    }

    public final void removeCallback(BitmapCallback bitmapcallback)
    {
        // Matches by reference, not equals.
        for(int i = 0; i < callbacks.size(); i++)
            if(callbacks.get(i) == bitmapcallback)
                callbacks.remove(i);

        // With no callbacks left, the entry is dropped if it was already removed from the map, if
        // memory is over budget, or if the map holds more than 1000 entries.
        if(callbacks.size() == 0 && (removed || BitmapCache.memoryUsed > BitmapCache.memoryLimit || BitmapCache.bitmapsByKey.size() > 1000))
            recycle(true);
    }

    public Bitmap bitmap;
    public int id;
    public String url;
    public String filePath;
    public int reqWidth;
    public int reqScale;
    public int reqHeight;
    public int lastAccessTime;
    public boolean forceReload;
    public int targetWidth;
    public int targetHeight;
    public int memorySize;
    public boolean loading;
    /**
     * volatile, so a write is seen by other threads.
     */
    public volatile boolean canceled;
    public boolean removed;
    ArrayList<BitmapCallback> callbacks;
}
