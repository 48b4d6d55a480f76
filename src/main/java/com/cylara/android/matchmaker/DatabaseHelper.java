/*
 * Opens the app's SQLite database data.db at schema version 8. Creation and every upgrade rebuild
 * the same three tables (config, matches and teams) from scratch, so existing rows are dropped
 * rather than migrated. The old version number is not consulted.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "data.db", null, 8);
    }

    private static void execTable(SQLiteDatabase db, String dropStmt, String createStmt) {
        // DROP on a missing table throws, and that is ignored so a fresh database still gets
        // created; the index calls pass no DROP because dropping a table in SQLite also drops its
        // indexes.
        if (dropStmt != null) {
            try {
                db.execSQL(dropStmt);
            } catch (SQLException ignore) {
            }
        }
        try {
            db.execSQL(createStmt);
        } catch (SQLException e) {
            ApiClient.logDebug("table create fail " + e.getMessage() + " " + createStmt);
            e.printStackTrace();
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, 8);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        execTable(db, "DROP TABLE config", "CREATE TABLE config (tag TEXT PRIMARY KEY, value TEXT);");
        execTable(db, "DROP TABLE matches",     "CREATE TABLE matches (id INT PRIMARY KEY, home_team_id INT, away_team_id INT, " +
                "game_start INT, game_end INT, lockout_start INT, lockout_end INT, stadium_name TEXT, " +
                "channel TEXT, simulcast_channel TEXT);");
        execTable(db, null, "CREATE INDEX matches_home_team_id ON matches (home_team_id);");
        execTable(db, null, "CREATE INDEX matches_away_team_id ON matches (away_team_id);");
        execTable(db, "DROP TABLE teams",       "CREATE TABLE teams (id INT PRIMARY KEY, name TEXT, colour TEXT," +
                " logo_url_x1 TEXT, logo_url_x2 TEXT, logo_url_x3 TEXT);");
    }
}
