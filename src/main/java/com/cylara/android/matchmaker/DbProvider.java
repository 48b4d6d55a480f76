/*
 * Exposes three SQLite tables through content URIs, one per table under an authority equal to this
 * class's canonical name. onCreate must run before any other call: it opens the writable database,
 * builds the URI matcher that maps each table path to its index in tableNames, and creates one
 * lock object per table. delete, insert and query each match the URI to an index, lock that
 * table's object and run a private helper on tableNames at that index; an unmatched URI falls
 * through and gets 0 or null. Queries hand back an in-memory copy and close the database cursor
 * while still holding the lock.
 */
package com.cylara.android.matchmaker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class DbProvider extends ContentProvider {
	private static final String authority = DbProvider.class.getCanonicalName();
	/**
	 * Order matters: each name's index is its URI match code, its lock index and the index behind
	 * the public Uris, and the switch cases 0 to 2 cover exactly these three tables.
	 */
	private static final String tableNames[] = {"config",
		"matches","teams"};
	public static final Uri configUri = Uri.parse("content://"+authority+
			"/"+tableNames[0]),
		matchesUri = Uri.parse("content://"+authority+"/"+tableNames[1]),
		teamsUri = Uri.parse("content://"+authority+"/"+tableNames[2]);

	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private static UriMatcher uriMatcher;
	private Object[] lockObjects;

	public DbProvider() {
	}

	/**
	 * An SQLException is logged and reported as zero rows deleted.
	 */
	private int deleteRows(String table, String where, String[] whereArgs) {
		try {
			return database.delete(table, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Copies every row by reading each column with getString, so the copy holds strings or nulls
	 * only, e.g. an integer 5 becomes "5". The source cursor is closed after a full copy or a
	 * caught SQLException; null input or such an exception yields null.
	 */
	private static Cursor copyCursor(Cursor cursor) {
		MatrixCursor copy = null;

		if (cursor != null) {
			try {
				int cols = cursor.getColumnCount();
				String[] colNames = new String[cols];
				for (int i = 0; i < cols; i++) {
					colNames[i] = cursor.getColumnName(i);
				}

				copy = new MatrixCursor(colNames);
				while (cursor.moveToNext()) {
					Object[] values = new Object[cols];
					for (int i = 0; i < cols; i++) {
						values[i] = cursor.getString(i);
					}
					copy.addRow(values);
				}
			} catch (SQLException e) {
				e.printStackTrace();

				if (copy != null) {
					copy.close();
					copy = null;
				}
			}

			cursor.close();
		}

		return copy;
	}

	/**
	 * No grouping or having clause is applied; a failed query returns null.
	 */
	private Cursor queryRows(String table, String[] columns, String where,
			String[] whereArgs, String sortOrder) {
		Cursor copy = null;
		try {
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables(table);
			copy = copyCursor(queryBuilder.query(database, columns, where,
				whereArgs, null, null, sortOrder));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return copy;
	}

	/**
	 * Returns null whether or not the insert succeeds; the row id from database.insert is not
	 * passed on, and an SQLException is only logged.
	 */
	private Uri insertRow(String table, ContentValues values) {
		try {
			database.insert(table, null, values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		int match = uriMatcher.match(uri);
		switch (match) {
			case 0:case 1:case 2:
				// Locking per table serialises work on one table inside this provider while
				// different tables can proceed at once.
				synchronized (lockObjects[match]) {
					count = deleteRows(tableNames[match], where, whereArgs);
				}
				break;
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = uriMatcher.match(uri);
		switch (match) {
			case 0:case 1:case 2:
				synchronized (lockObjects[match]) {
					insertRow(tableNames[match], values);
				}
				break;
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		database = dbHelper.getWritableDatabase();
		// The matcher is a static field, rebuilt each time onCreate runs.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		lockObjects = new Object[tableNames.length];
		for (int i=0;i<tableNames.length;i++) {
			lockObjects[i] = new Object();
			// The match code equals the table's index, e.g. the path "teams" matches as 2.
			uriMatcher.addURI(authority, tableNames[i], i);
		}
		return true;
	}

	@Override
	public void shutdown() {
		database.close();
		dbHelper.close();
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String where,
			String[] whereArgs, String sortOrder) {
		Cursor result = null;
		int match = uriMatcher.match(uri);
		switch(match) {
			case 0:case 1:case 2:
				synchronized (lockObjects[match]) {
					result = queryRows(tableNames[match],columns,where,whereArgs,
						sortOrder);
				}
				break;
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		return 0;
	}
}
