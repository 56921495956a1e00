package org.apache.cordova.seldelia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *
 * This class contains the initialization / update of the app database structure
 */

public class DatabaseHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "seldelia_config.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs the next time
     * the database is opened.
     */
    static final int DB_VERSION = 2;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE appConfig (  _id INTEGER PRIMARY KEY AUTOINCREMENT, appVersion VARCHAR(15) NOT NULL, dateLastUpdate INTEGER NOT NULL,  cfg TEXT );";
        db.execSQL(CREATE_TABLE);

        String CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS userData (  _id INTEGER PRIMARY KEY AUTOINCREMENT, dataName VARCHAR(15) NOT NULL, dataValue TEXT );";
        db.execSQL(CREATE_USER_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every cached config row, so the next worker run finds no row and
        // stores whatever the server returns. The userData table and its rows are kept.
        db.execSQL("DROP TABLE IF EXISTS appConfig");
        onCreate(db);
    }

}
