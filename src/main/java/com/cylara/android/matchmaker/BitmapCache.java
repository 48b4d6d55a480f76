/*
 * Keeps decoded images in memory, keyed by URL, request parameters and target bounds, with
 * downloaded files in a cache directory named after row ids of an SQLite table. getBitmap sets
 * everything up lazily on first use. It then returns a ready entry from bitmapsByKey, or creates
 * or reuses one and posts it with what 1 to loaderHandler. BitmapHandler gets what 2 when a load
 * ends, notifies callbacks and calls trimMemory. memoryUsed is a running byte estimate shared with
 * CachedBitmap and BitmapHandler without locks, so these calls belong on the thread that owns
 * mainHandler.
 */
package com.cylara.android.matchmaker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class BitmapCache
{

    /**
     * Returns at once, either with an entry whose bitmap is ready or with one still loading;
     * callers attach a BitmapCallback to hear when loading ends. A zero targetWidth or
     * targetHeight means the screen size. The first call must come after context is set, from a
     * thread with a Looper, because it reads resources through context and builds mainHandler.
     */
    public static CachedBitmap getBitmap(String url, int reqWidth, int reqScale, int reqHeight, int targetWidth, int targetHeight)
    {

        // Runs once; initialized is set before any setup step.
        if(!initialized) {
	        initialized = true;
	        loaderThread = null;
	        loaderHandler = null;
	        mainHandler = null;
	        requestCount = 0;
	        bitmapsByKey = new HashMap<>();
	        memoryUsed = 0;
	        // The budget is a sixth of the heap ceiling, capped at 16 MiB (0x1000000) and raised
	        // to at least 1 MiB (0x100000); the int cast applies before dividing. With a 64 MiB
	        // heap, 67,108,864 / 6 = 11,184,810 bytes, which is within both bounds.
	        memoryLimit = Math.min((int)Runtime.getRuntime().maxMemory() / 6, 0x1000000);
	        memoryLimit = Math.max(memoryLimit, 0x100000);
	        // External cache is preferred; internal cache is the fallback when no external storage
	        // is available.
	        cacheDirectory = context.getExternalCacheDir();
	        if(cacheDirectory == null)
	            cacheDirectory = context.getCacheDir();
	        if(!cacheDirectory.exists())
	            cacheDirectory.mkdirs();
	        // An empty .nomedia file tells media scanners to skip the cached images, both in the
	        // root and in bmpcache.
	        ensureNoMediaFile(cacheDirectory);
	        File file = new File(cacheDirectory, "bmpcache");
	        if(!file.exists())
	            file.mkdirs();
	        // The trailing slash lets file names be appended directly with %s%08d.
	        cachePath = file.getAbsolutePath() + "/";
	        ensureNoMediaFile(file);
	        // Opened only after cacheDirectory and cachePath are set, because the helper places
	        // its file in cacheDirectory and a schema reset deletes files under cachePath.
	        database = BitmapCacheDbHelper.openDatabase(context);
	        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
	        screenWidth = displaymetrics.widthPixels;
	        screenHeight = displaymetrics.heightPixels;
	        if(loaderThread == null)
	        {
	            // This call blocks until initLatch is counted down; loaderHandler is used below to
	            // post work, so the count-down must come after it is assigned.
	            initLatch = new CountDownLatch(1);
	            loaderThread = new BitmapLoaderThread();
	            loaderThread.start();
	            // A Handler built without a Looper argument binds to the calling thread's Looper,
	            // so load results are handled on this thread.
	            mainHandler = new BitmapHandler();
	            try
	            {
	                initLatch.await();
	            }
	            catch(InterruptedException interruptedexception)
	            {
	                // If interrupted, setup continues without waiting.
	                interruptedexception.printStackTrace();
	            }
	        }
        }

        if(targetWidth == 0)
            targetWidth = screenWidth;
        if(targetHeight == 0)
            targetHeight = screenHeight;
        // The key holds every request parameter, so the same URL at another size is a separate
        // entry.
        CachedBitmap bitmap = bitmapsByKey.get(CachedBitmap.buildKey(url, reqWidth, reqScale, reqHeight, targetWidth, targetHeight, false));
        if(bitmap != null) {
        	
	        if(bitmap.removed)
	          throw new AssertionError("removed is set on bmp");
	        // A finished entry with pixels is returned as is; an entry still loading, or whose
	        // load produced no bitmap, continues below.
	        if(!bitmap.loading && bitmap.bitmap != null)
	        {
	            return bitmap;
	        }
        }
        Cursor cursor;
        // Runs before an entry is created so the table's row count is checked on every hundredth
        // request.
        trimCache();
        // An entry that the trim has just removed is not reused.
        if(bitmap != null && bitmap.removed)
            bitmap = null;
        if(bitmap == null) {
	        bitmap = new CachedBitmap();
	        bitmap.id = -1;
	        // Local files are read in place and get no table row; their id stays -1.
	        if(url.startsWith("file:"))
	        {
	            try
	            {
	                bitmap.filePath = (new URI(url)).getPath();
	            }
	            catch(Exception exception)
	            {
	                exception.printStackTrace();
	                bitmap.filePath = url.substring(5);
	            }
	        } else {
	
		        // With no column list, columns come in table order fileid, imageurl, time, which
		        // indexes 0 and 2 rely on.
		        cursor = database.query("imagecache", null, "imageurl=?", new String[] {
		            url
		       }, null, null, null, null);
		        if(cursor != null)
		        {
		            if(cursor.moveToFirst())
		            {
		                bitmap.id = cursor.getInt(0);
		                bitmap.lastAccessTime = cursor.getInt(2);
		            }
		            cursor.close();
		        }
		        // A URL seen for the first time gets a new row with time 0, so it counts as the
		        // oldest when trimCache picks rows.
		        if(bitmap.id == -1)
		        {
		            bitmap.lastAccessTime = 0;
		            ContentValues contentvalues = new ContentValues();
		            contentvalues.put("imageurl", url);
		            contentvalues.put("time", Integer.valueOf(bitmap.lastAccessTime));
		            bitmap.id = (int)database.insert("imagecache", null, contentvalues);
		        }
		        // The row id names the file: id 42 gives cachePath followed by 00000042.
		        bitmap.filePath = String.format("%s%08d", new Object[] {
		            cachePath, Integer.valueOf(bitmap.id)
		        });
	        }
	        bitmap.url = url;
	        bitmap.reqWidth = reqWidth;
	        bitmap.reqScale = reqScale;
	        bitmap.reqHeight = reqHeight;
	        bitmap.targetWidth = targetWidth;
	        bitmap.targetHeight = targetHeight;
	        bitmap.forceReload = false;
	        String key = bitmap.getKey();
	        bitmapsByKey.put(key, bitmap);
        }
        // Only http, https and file URLs are queued, matched case-insensitively; an entry already
        // loading is not queued again.
        if(!bitmap.loading && bitmap.url != null && (bitmap.url.toLowerCase().startsWith("http:") || bitmap.url.toLowerCase().startsWith("https:") || bitmap.url.toLowerCase().startsWith("file:")))
        {
            File cacheFile = new File(bitmap.filePath);
            // a cached file older than 28 days is loaded again
            boolean isCached = cacheFile.exists() && cacheFile.length() != 0L && System.currentTimeMillis() / 1000L - bitmap.lastAccessTime < 2419200L;
            if(!bitmap.forceReload || !isCached)
            {
                // The pending entry's estimate replaces its old size before queueing, so
                // trimMemory counts it right away.
                bitmap.loading = true;
                memoryUsed -= bitmap.memorySize;
                // The estimate is 4 bytes per pixel of the target bounds: 1080 x 1920 gives
                // 8,294,400 bytes; a zero side counts as 200.
                bitmap.memorySize = ((bitmap.targetWidth != 0) ? bitmap.targetWidth : 200) * ((bitmap.targetHeight != 0) ? bitmap.targetHeight : 200) * 4;
                memoryUsed += bitmap.memorySize;
                Message message = new Message();
                message.what = 1;
                message.obj = bitmap;
                // A file already on disk goes to the front of the loader queue, so it is decoded
                // ahead of downloads.
                if(isCached)
                    loaderHandler.sendMessageAtFrontOfQueue(message);
                else
                    loaderHandler.sendMessage(message);
            } else
            {
                for(int i = 0; i < bitmap.callbacks.size(); i++)
                    bitmap.callbacks.get(i).onBitmapLoaded(bitmap);
            }
        }
        // The entry is returned even when nothing was queued, as for other URL schemes, and its
        // bitmap may then be null.
        return bitmap;
    }

    /**
     * Once memoryUsed reaches memoryLimit, evicts entries with no callbacks and no load running,
     * in HashMap iteration order rather than by age. It stops when usage drops below 90% of the
     * limit or the map runs out; with a 10,000,000-byte limit it stops under 9,000,000. Busy
     * entries are skipped, so usage can stay above the target.
     */
    static void trimMemory()
    {
        if(memoryUsed >= memoryLimit)
        {
            Iterator<Map.Entry<String, CachedBitmap>> iterator = bitmapsByKey.entrySet().iterator();
            int target = memoryLimit * 90 / 100;
            do
            {
                if(!iterator.hasNext())
                    break;
                CachedBitmap bitmap = iterator.next().getValue();
                if(bitmap.callbacks.size() == 0 && !bitmap.loading)
                {
                    // recycle(false) frees the pixels and lowers memoryUsed but leaves map removal
                    // to the iterator, which avoids a ConcurrentModificationException; removed
                    // stops getBitmap from reusing the object.
                    bitmap.recycle(false);
                    bitmap.removed = true;
                    iterator.remove();
                    if(memoryUsed < target)
                        break;
                }
            } while(true);
            System.gc();
        }
    }

    /**
     * Reads the image bounds first, picks a power-of-two sample size against the target bounds,
     * decodes, then rotates by the EXIF orientation. A missing file or unreadable header does
     * nothing, and any exception is printed, leaving bitmap as it was.
     */
    static void decodeBitmap(CachedBitmap bitmap)
    {
        boolean exists = (new File(bitmap.filePath)).exists();
        try
        {
            if(exists)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 1;
                options.inJustDecodeBounds = true;
                options.inScaled = false;
                BitmapFactory.decodeFile(bitmap.filePath, options);
                if(options.outWidth != 0)
                {
                    int maxHeight = bitmap.targetWidth;
                    int maxWidth = bitmap.targetHeight;
                    int orientation = (new ExifInterface(bitmap.filePath)).getAttributeInt("Orientation", 1);
                    Matrix matrix = new Matrix();
                    // the bounds stay crossed only for images rotated by 90 or 270 degrees
                    switch(orientation)
                    {
                    // EXIF orientation 3 means 180 degrees, 6 means 90 and 8 means 270 clockwise;
                    // any other value, including the default 1, gets no rotation.
                    case 3:
                        {
                            matrix.postRotate(180.0F);
                            int swap = maxWidth;
                            maxWidth = maxHeight;
                            maxHeight = swap;
                            break;
                        }
                    case 6:
                        {
                            matrix.postRotate(90.0F);
                            break;
                        }
                    case 8:
                        {
                            matrix.postRotate(270.0F);
                            break;
                        }
                    default:
                        {
                            int swap = maxWidth;
                            maxWidth = maxHeight;
                            maxHeight = swap;
                            break;
                        }
                    }
                    // double the sample size while the image is larger than the bounds
                    while(true)
                    {
                        int width = options.outWidth / options.inSampleSize;
                        int height = options.outHeight / options.inSampleSize;
                        if(width <= maxWidth && height <= maxHeight)
                            break;
                        int nextSampleSize = options.inSampleSize * 2;
                        int nextWidth = options.outWidth / nextSampleSize;
                        int nextHeight = options.outHeight / nextSampleSize;
                        // If even the next halving still overflows both sides, keep halving.
                        if(nextWidth > maxWidth && nextHeight > maxHeight)
                        {
                            options.inSampleSize = nextSampleSize;
                            continue;
                        }
                        // Otherwise take the next step only if its area beats the current gap to
                        // the bounds' area by more than half. Example: 4000x3000 into 1080x1920
                        // bounds gives 2000x1500 at size 2, a gap of 926,400 against 2,073,600. At
                        // size 1 the gap is 9,926,400, half of that is 4,963,200, so size 2 wins
                        // and the result still exceeds one bound.
                        int area = maxHeight * maxWidth;
                        if(Math.abs(nextWidth * nextHeight - area) < Math.abs(width * height - area) / 2)
                            options.inSampleSize = nextSampleSize;
                        break;
                    }
                    options.inJustDecodeBounds = false;
                    // decodeFile returns null for undecodable data, and rotation is then skipped.
                    bitmap.bitmap = BitmapFactory.decodeFile(bitmap.filePath, options);
                    if(bitmap.bitmap != null && (orientation == 3 || orientation == 6 || orientation == 8))
                    {
                        // The rotated copy replaces the original, whose pixels are freed at once;
                        // if creation returns null, the unrotated bitmap is kept.
                        Bitmap rotated = Bitmap.createBitmap(bitmap.bitmap, 0, 0, bitmap.bitmap.getWidth(), bitmap.bitmap.getHeight(), matrix, true);
                        if(rotated != null)
                        {
                            bitmap.bitmap.recycle();
                            bitmap.bitmap = rotated;
                        }
                    }
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Creates an empty .nomedia file if it is absent; failures are printed and ignored.
     */
    private static void ensureNoMediaFile(File file)
    {
        File noMediaFile = new File(file, ".nomedia");
        if(!noMediaFile.exists())
            try
            {
                RandomAccessFile randomaccessfile = new RandomAccessFile(noMediaFile, "rw");
                randomaccessfile.setLength(0L);
                randomaccessfile.close();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
    }

    /**
     * On every hundredth call it counts table rows. Above 1000 rows it walks the 100 rows with the
     * oldest time, ties broken by fileid, and deletes each row and its file unless an in-memory
     * entry for that URL has callbacks or is loading. Idle entries for those URLs are evicted from
     * memory along the way.
     */
    private static void trimCache()
    {
        // requestCount is read, then incremented, so the very first call (count 0) already runs
        // the check.
        int i = requestCount;
        requestCount = i + 1;
        if(i % 100 == 0)
        {
            // -1 stands for an unreadable count, which skips trimming.
            i = -1;
            Cursor cursor = database.rawQuery("select count(*) from imagecache", null);
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                    i = cursor.getInt(0);
                cursor.close();
            }
            if(i > 1000)
            {
                cursor = database.query("imagecache", null, null, null, null, null, "time asc,fileid asc", "100");
                if(cursor != null)
                {
                    while(cursor.moveToNext())
                    {
                        String url = cursor.getString(1);
                        Iterator<Map.Entry<String, CachedBitmap>> bitmaps = bitmapsByKey.entrySet().iterator();
                        boolean rem = true;
                        while(bitmaps.hasNext())
                        {
                            CachedBitmap bitmap = bitmaps.next().getValue();
                            if(bitmap.url.equals(url))
                                if(bitmap.callbacks.size() == 0 && !bitmap.loading)
                                {
                                    bitmap.recycle(false);
                                    bitmap.removed = true;
                                    bitmaps.remove();
                                } else
                                {
                                    // A busy entry keeps the row and its file on disk for this
                                    // pass.
                                    rem = false;
                                }
                        }

                        if(rem)
                        {
                            int fileId = cursor.getInt(0);
                            (new File(String.format("%s%08d", new Object[] {
                                cachePath, Integer.valueOf(fileId)
                            }))).delete();
                            database.delete("imagecache", "fileid=?", new String[] {
                                String.valueOf(fileId)
                            });
                        }
                    }

                    cursor.close();
                }
            }
        }
    }

    private static BitmapLoaderThread loaderThread;
    static Handler loaderHandler;
    static Handler mainHandler;
    static File cacheDirectory;
    static String cachePath;
    static SQLiteDatabase database;
    private static int screenWidth;
    private static int screenHeight;
    static CountDownLatch initLatch;
    /**
     * Must be set before the first getBitmap call.
     */
    static Context context;
    /**
     * Counts getBitmap calls for trimCache's every-100 schedule.
     */
    private static int requestCount;
    /**
     * Entries by buildKey string; an entry marked removed is no longer in it.
     */
    static HashMap<String, CachedBitmap> bitmapsByKey;
    static int memoryLimit;
    /**
     * Pending loads count at 4 bytes per target pixel; finished ones count at real size plus 1024.
     */
    static int memoryUsed;
	private static boolean initialized;
}
