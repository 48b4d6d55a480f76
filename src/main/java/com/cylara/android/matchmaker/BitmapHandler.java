/*
 * Handles load-finished messages (what 2) on its Looper's thread. It replaces the pending memory
 * estimate with the real size and refreshes the row's time. It then frees a canceled entry or
 * notifies its callbacks, and finally trims memory.
 */
package com.cylara.android.matchmaker;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

final class BitmapHandler extends Handler
{


    @Override
	public final void handleMessage(Message message)
    {
        switch(message.what)
        {
        case 2: // loading has finished
            CachedBitmap bitmap = (CachedBitmap)message.obj;
            bitmap.loading = false;
            BitmapCache.memoryUsed -= bitmap.memorySize;
            bitmap.memorySize = 0;
            if(bitmap.bitmap != null)
            {
                // Real size is bytes per row times rows plus 1024: 2000x1500 in ARGB_8888 gives
                // 8000 x 1500 + 1024 = 12,001,024.
                bitmap.memorySize = 1024 + bitmap.bitmap.getRowBytes() * bitmap.bitmap.getHeight();
                BitmapCache.memoryUsed += bitmap.memorySize;
                int downloadTime = message.arg1;
                // The time column is rewritten only when arg1, in seconds like lastAccessTime, is
                // more than 60 seconds later, which limits database writes.
                if(bitmap.lastAccessTime + 60 < downloadTime && BitmapCache.database != null)
                {
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put("time", Integer.valueOf(downloadTime));
                    BitmapCache.database.update("imagecache", contentvalues, "fileid=?", new String[] {
                        String.valueOf(bitmap.id)
                    });
                    bitmap.lastAccessTime = downloadTime;
                }
            }
            // A canceled entry was dropped while loading; with no callbacks left, recycle(true)
            // frees it and takes it out of bitmapsByKey.
            if(bitmap.canceled)
            {
                if(bitmap.callbacks.size() != 0)
                    throw new AssertionError("bmp canceled but still has refs");
                bitmap.recycle(true);
            } else
            {
                for(int j = 0; j < bitmap.callbacks.size(); j++)
                    bitmap.callbacks.get(j).onBitmapLoaded(bitmap);
            }
            BitmapCache.trimMemory();
            break;
        default:
            break;
        }
    }
}
