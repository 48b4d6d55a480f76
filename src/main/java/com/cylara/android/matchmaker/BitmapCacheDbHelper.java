/*
 * Opens the image cache's SQLite database, stored as bmpcache.db in BitmapCache.cacheDirectory,
 * and tunes it for speed. A new database and a version upgrade both go through resetCache, which
 * empties the image files and recreates the imagecache table, so files and rows start out matched.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

final class BitmapCacheDbHelper extends SQLiteOpenHelper
{

    private BitmapCacheDbHelper(Context context)
    {
        // Raising version 5 wipes the cache on the next open through onUpgrade.
        super(context, (new File(BitmapCache.cacheDirectory, "bmpcache.db")).getAbsolutePath(), null, 5);
    }

    public static SQLiteDatabase openDatabase(Context context)
    {
        SQLiteDatabase sqlitedatabase = new BitmapCacheDbHelper(context).getWritableDatabase();
        try
        {
	        // A pragma runs when its cursor is stepped; each cursor is closed after.
	        for (String sql : new String[] {"PRAGMA synchronous = OFF", "PRAGMA journal_mode = MEMORY"})
	        {
	            Cursor pragma = sqlitedatabase.rawQuery(sql, null);
	            pragma.moveToFirst();
	            pragma.close();
	        }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return sqlitedatabase;
    }

    private static void resetCache(SQLiteDatabase sqlitedatabase)
    {
        try
        {
            // Deletes plain files in cachePath except .nomedia; subdirectories are left alone.
            File files[] = (new File(BitmapCache.cachePath)).listFiles();
            if(files != null)
            {
                int count = files.length;
                for(int j = 0; j < count; j++)
                {
                    File file = files[j];
                    if(!file.isDirectory() && !file.getName().equals(".nomedia"))
                        file.delete();
                }

            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        try
        {
            sqlitedatabase.execSQL("drop table if exists imagecache");
            // With autoincrement, fileid values are not reused after deletes, so a new row never
            // takes over an old file name; the imageurl index serves getBitmap's lookup.
            sqlitedatabase.execSQL("create table imagecache (fileid INTEGER PRIMARY KEY autoincrement,imageurl TEXT,time INTEGER)");
            sqlitedatabase.execSQL("create index imagecache_imageurl on imagecache (imageurl)");
        }
        catch(SQLException sqlexception)
        {
            sqlexception.printStackTrace();
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase sqlitedatabase)
    {
        resetCache(sqlitedatabase);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
    {
        resetCache(sqlitedatabase);
    }


}
