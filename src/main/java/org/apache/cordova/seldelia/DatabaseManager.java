/*
 * Wraps the app's SQLite database, built by DatabaseHelper, with two kinds of access. The config
 * methods read and write the appConfig table, keyed by app version, through whatever connection
 * the last open() set, so the caller must call open() first and close() when done. The other
 * methods treat the userData table as a name/value store: each opens its own connection, finds the
 * row by dataName, inserts, updates or deletes it, and closes again. Every open() and close()
 * replaces or shuts the shared helper and database fields, so calling a userData method between
 * open() and the config calls leaves those calls on a closed connection.
 */
package org.apache.cordova.seldelia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The Database manager
 */

public class DatabaseManager {
    private static final String TAG = DatabaseManager.class.getSimpleName();
    /**
     * Both this and database are set by each open(); close() shuts this helper, while every query
     * and write goes through database.
     */
    private DatabaseHelper dbHelper;
    private Context context;
    private SQLiteDatabase database;

    public DatabaseManager(Context context) {
        this.context = context;
    }

    /**
     * Builds a new helper on every call; getWritableDatabase creates or upgrades the schema on
     * first access. Returning this allows the chain new DatabaseManager(ctx).open().
     */
    public DatabaseManager open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closes only the helper from the latest open(); calling it before any open() throws a
        // NullPointerException because dbHelper is still null.
        dbHelper.close();
    }

    /**
     * Needs a prior open(). The cursor's columns come in the order _id, dateLastUpdate, cfg
     * (indexes 0, 1, 2) and hold every row for the version; the caller must close it.
     */
    public Cursor getConfig(String appVersion) {
        Log.d(TAG, "getConfig : " + appVersion);
        String columns[] = {"_id", "dateLastUpdate", "cfg"};
        String[] selectionArgs = {appVersion};
        return database.query("appConfig", columns, "appVersion = ?", selectionArgs, null, null, null);
    }

    public void insertConfig(String _appVersion, long _dateLastUpdate, String cfg) {
        Log.d(TAG, "insert : " + _appVersion + " / " + _dateLastUpdate + " / "+ cfg);
        ContentValues values = new ContentValues();
        values.put("appVersion", _appVersion);
        values.put("dateLastUpdate", _dateLastUpdate);
        values.put("cfg", cfg);
        // appVersion has no unique constraint, so inserting twice for one version leaves two rows
        // and getConfig then returns both; the row id that insert returns is not used.
        database.insert("appConfig", null, values);
    }

    public int updateConfig(String _appVersion, long _dateLastUpdate, String cfg) {
        Log.d(TAG, "update : " + _appVersion + " / " + _dateLastUpdate + " / "+ cfg);
        ContentValues values = new ContentValues();
        values.put("dateLastUpdate", _dateLastUpdate);
        values.put("cfg", cfg);
        // Changes every row of that version and returns how many changed; 0 means no row existed,
        // and nothing is inserted in that case.
        return database.update("appConfig", values, "appVersion = ?", new String[]{_appVersion});
    }

    public void deleteConfig(String _appVersion) {
        // Removes every row of the version, so a later getConfig finds nothing for it.
        database.delete("appConfig", " appVersion = ?", new String[]{_appVersion});
    }

    /**
     *
     * is the data migrated to the new storage
     */
    public boolean isDataMigrated() {
        Log.d(TAG, "Check if user data has been migrated");
        Cursor cursor;
        String columns[] = {"dataValue"};
        String[] selectionArgs = {"isDataMigrated"};

        Boolean isDataMigrated = false;

        // Opens its own connection, so no prior open() is needed, but it replaces the shared
        // fields and closes them again before returning.
        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        // With no flag row yet, one is created holding 0, so the first call records "not migrated"
        // and returns false; later calls find that row.
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("dataName", "isDataMigrated");
            values.put("dataValue", 0);
            database.insert("userData", null, values);
        } else {
            // The 0 or 1 written into the TEXT column comes back as the string "0" or "1"; any
            // value above 0, e.g. "1", counts as migrated. A non-numeric value makes parseInt
            // throw NumberFormatException.
            int dataValue = Integer.parseInt(cursor.getString(0));
            if ( dataValue > 0) {
                isDataMigrated = true;
            }
        }
        cursor.close();
        close();

        return isDataMigrated;

    }
    public void setDataAsMigrated(Boolean migrated) {
        Log.d(TAG, "Check if user data has been migrated");
        Cursor cursor;

        String columns[] = {"_id"};
        String[] selectionArgs = {"isDataMigrated"};

        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        // Insert-or-update by dataName: a missing flag row is created, otherwise the existing one
        // is updated by _id. true is stored as 1 and false as 0, the values isDataMigrated
        // compares against 0.
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("dataName", "isDataMigrated");
            values.put("dataValue", ( migrated ? 1 : 0));
            database.insert("userData", null, values);
        } else {
            // _id is read as text and parsed to an int so it can be joined straight into the where
            // clause; if several rows share the name, only the first one returned is updated.
            int id = Integer.parseInt(cursor.getString(0));
            ContentValues values = new ContentValues();
            values.put("dataValue", ( migrated ? 1 : 0));
            database.update("userData", values, "_id = " + id , null);
        }
        cursor.close();
        close();
    }

    /**
     * Same insert-or-update scheme as setDataAsMigrated, keyed by the name "UTMReferral"; a null
     * argument is stored as SQL NULL.
     */
    public void saveUTMReferral(String utmReferral) {
        Log.d(TAG, "Check if user data has been migrated");
        Cursor cursor;
        String columns[] = {"_id"};
        String[] selectionArgs = {"UTMReferral"};

        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("dataName", "UTMReferral");
            values.put("dataValue", utmReferral);
            database.insert("userData", null, values);
        } else {
            int id = Integer.parseInt(cursor.getString(0));
            ContentValues values = new ContentValues();
            values.put("dataValue", utmReferral);
            database.update("userData", values, "_id = " + id , null);
        }
        cursor.close();
        close();
    }
    public  String getUTMReferral() {

        Log.d(TAG, "Check if user data has been migrated");
        Cursor cursor;

        String columns[] = {"dataValue"};
        String[] selectionArgs = {"UTMReferral"};
        String utmReferral = null;
        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        // Returns null both when no row exists and when the stored value is NULL.
        if (cursor.moveToFirst()) {
            utmReferral = cursor.getString(0);
        }
        cursor.close();
        close();

        return utmReferral;
    }
    public void removeUTMReferral() {
        open();
        // The name is written into the where clause as a literal rather than bound, and every row
        // with that name is deleted.
        database.delete("userData", " dataName = 'UTMReferral'", null);
        close();
    }

    /**
     * Keeps one sample message under the name "msgPrototype", replacing the earlier text in place
     * when a row already exists.
     */
    public void saveSampleMessage(String sampleMessage) {
        Log.d(TAG, "save the sample message");
        Cursor cursor;

        String columns[] = {"_id"};
        String[] selectionArgs = {"msgPrototype"};

        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("dataName", "msgPrototype");
            values.put("dataValue", sampleMessage);
            database.insert("userData", null, values);
        } else {
            int id = Integer.parseInt(cursor.getString(0));
            ContentValues values = new ContentValues();
            values.put("dataValue", sampleMessage);
            database.update("userData", values, "_id = " + id , null);
        }
        cursor.close();
        close();
    }
    public  String getSampleMessage() {

        Log.d(TAG, "get the sample message");
        Cursor cursor;

        String columns[] = {"dataValue"};
        String[] selectionArgs = {"msgPrototype"};
        String sampleMessage = null;
        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            sampleMessage = cursor.getString(0);
        }
        cursor.close();
        close();

        return sampleMessage;
    }
    public void removeSampleMessage() {
        open();
        database.delete("userData", " dataName = 'msgPrototype'", null);
        close();
    }

    /**
     * Stores the object's JSON text from toString(), so params must not be null; getUserParams
     * parses that text back.
     */
    public void saveUserParams(JSONObject params) {
        Log.d(TAG, "save user parameters");
        Cursor cursor;

        String columns[] = {"_id"};
        String[] selectionArgs = {"params"};

        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("dataName", "params");
            values.put("dataValue", params.toString());
            database.insert("userData", null, values);
        } else {
            int id = Integer.parseInt(cursor.getString(0));
            ContentValues values = new ContentValues();
            values.put("dataValue", params.toString());
            database.update("userData", values, "_id = " + id , null);
        }
        cursor.close();
        close();
    }
    public JSONObject getUserParams() throws JSONException {

        Log.d(TAG, "get user parameters");
        Cursor cursor;

        String columns[] = {"dataValue"};
        String[] selectionArgs = {"params"};
        JSONObject params = null;
        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            // A value that fails to parse is dropped without logging, and the method falls through
            // to the empty-object default, so callers get {} rather than null.
            try {
                params = new JSONObject(cursor.getString(0));
            }catch (JSONException e) {
            }
        }
        cursor.close();
        close();

        if (params == null) {
            // Parsing the literal "{}" succeeds, so this line does not raise the declared
            // JSONException.
            params =  new JSONObject("{}");
        }
        return params;
    }
    public void removeUserParams() {
        open();
        database.delete("userData", " dataName = 'params'", null);
        close();
    }

    /**
     * Same scheme as saveUserParams under the name "settings"; the whole object is replaced, not
     * merged with what was stored.
     */
    public void saveUserSettings(JSONObject settings) {
        Log.d(TAG, "save user settings");
        Cursor cursor;

        String columns[] = {"_id"};
        String[] selectionArgs = {"settings"};

        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("dataName", "settings");
            values.put("dataValue", settings.toString());
            database.insert("userData", null, values);
        } else {
            int id = Integer.parseInt(cursor.getString(0));
            ContentValues values = new ContentValues();
            values.put("dataValue", settings.toString());
            database.update("userData", values, "_id = " + id , null);
        }
        cursor.close();
        close();
    }
    public JSONObject getUserSettings() throws JSONException {

        Log.d(TAG, "get user settings");
        Cursor cursor;

        String columns[] = {"dataValue"};
        String[] selectionArgs = {"settings"};
        JSONObject settings = null;
        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        // Like getUserParams, unparsable stored text is discarded and the caller receives an empty
        // object.
        if (cursor.moveToFirst()) {
            try {
                 settings = new JSONObject(cursor.getString(0));
            }catch (JSONException e) {
            }
        }
        cursor.close();
        close();

        if (settings == null) {
            settings =  new JSONObject("{}");
        }
        return settings;
    }
    public void removeUserSettings() {
        open();
        database.delete("userData", " dataName = 'settings'", null);
        close();
    }

    /**
     * Stored under the name "dataFirstRun", which getDateFirstRun reads too; the string is kept
     * exactly as given, with no format check.
     */
    public void saveDateFirstRun(String dateFirstRun) {
        Log.d(TAG, "save the date of the first run");
        Cursor cursor;

        String columns[] = {"_id"};
        String[] selectionArgs = {"dataFirstRun"};

        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("dataName", "dataFirstRun");
            values.put("dataValue", dateFirstRun);
            database.insert("userData", null, values);
        } else {
            int id = Integer.parseInt(cursor.getString(0));
            ContentValues values = new ContentValues();
            values.put("dataValue", dateFirstRun);
            database.update("userData", values, "_id = " + id , null);
        }
        cursor.close();
        close();
    }
    public String getDateFirstRun() {

        Log.d(TAG, "get date of the first run");
        Cursor cursor;

        String columns[] = {"dataValue"};
        String[] selectionArgs = {"dataFirstRun"};
        String dateFirstRun = null;
        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        // Returns null until saveDateFirstRun has stored a value.
        if (cursor.moveToFirst()) {
            dateFirstRun = cursor.getString(0);
        }
        cursor.close();
        close();
        return dateFirstRun;
    }

    /**
     * Same scheme under the name "infos"; the JSON text replaces any earlier value whole.
     */
    public void saveUserInfos(JSONObject info) {
        Log.d(TAG, "save user information");
        Cursor cursor;

        String columns[] = {"_id"};
        String[] selectionArgs = {"infos"};

        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("dataName", "infos");
            values.put("dataValue", info.toString());
            database.insert("userData", null, values);
        } else {
            int id = Integer.parseInt(cursor.getString(0));
            ContentValues values = new ContentValues();
            values.put("dataValue", info.toString());
            database.update("userData", values, "_id = " + id , null);
        }
        cursor.close();
        close();
    }
    public JSONObject getUserInfos() throws JSONException {

        Log.d(TAG, "get user information");
        Cursor cursor;

        String columns[] = {"dataValue"};
        String[] selectionArgs = {"infos"};
        JSONObject object = null;
        String jsonStr = null;
        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            try {
                jsonStr = cursor.getString(0);
                // Unlike the other JSON getters, a NULL value is checked before parsing and a
                // parse error is logged rather than dropped; both cases still end in an empty
                // object.
                if (jsonStr != null) {
                     object = new JSONObject(jsonStr);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        cursor.close();
        close();

        // assign an empty Json object instead of null
        if (object == null) {
            object = new JSONObject("{}");
        }

        return object;
    }
    public void removeUserInfo() {
        open();
        database.delete("userData", " dataName = 'infos'", null);
        close();
    }

    /**
     * Keeps one token under "FCMToken"; a new token overwrites the old row instead of adding
     * another.
     */
    public void saveFirebaseMessagingToken(String token) {

        Log.d(TAG, "save the token of firebase cloud messaging");
        Cursor cursor;

        String columns[] = {"_id"};
        String[] selectionArgs = {"FCMToken"};

        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("dataName", "FCMToken");
            values.put("dataValue", token);
            database.insert("userData", null, values);
        } else {
            int id = Integer.parseInt(cursor.getString(0));
            ContentValues values = new ContentValues();
            values.put("dataValue", token);
            database.update("userData", values, "_id = " + id , null);
        }
        cursor.close();
        close();
    }
    /**
     * Returns null when no token has been saved or after removeFirebaseMessagingToken.
     */
    public String getFirebaseMessagingToken() {

        Log.d(TAG, "get the token of firebase cloud messaging");
        Cursor cursor;

        String columns[] = {"dataValue"};
        String[] selectionArgs = {"FCMToken"};
        String token = null;

        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
           token = cursor.getString(0);
        }
        cursor.close();
        close();

        return token;
    }
    public void removeFirebaseMessagingToken() {
        open();
        database.delete("userData", " dataName = 'FCMToken'", null);
        close();
    }

    /**
     * This "appConfig" row lives in userData and is separate from the appConfig table used by
     * getConfig, insertConfig and updateConfig.
     */
    public void saveUserAppConfig(JSONObject params) {
        Log.d(TAG, "save app config");
        Cursor cursor;

        String columns[] = {"_id"};
        String[] selectionArgs = {"appConfig"};

        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("dataName", "appConfig");
            values.put("dataValue", params.toString());
            database.insert("userData", null, values);
        } else {
            int id = Integer.parseInt(cursor.getString(0));
            ContentValues values = new ContentValues();
            values.put("dataValue", params.toString());
            database.update("userData", values, "_id = " + id , null);
        }
        cursor.close();
        close();
    }
    public JSONObject getUserAppConfig() throws JSONException {

        Log.d(TAG, "get app config");
        Cursor cursor;

        String columns[] = {"dataValue"};
        String[] selectionArgs = {"appConfig"};
        JSONObject params = null;

        open();
        cursor = database.query("userData", columns, "dataName = ?", selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            try {
                params = new JSONObject(cursor.getString(0));
            }catch (JSONException e) {
            }
        }
        cursor.close();
        close();

        if (params == null) {
            params =  new JSONObject("{}");
        }
        return params;
    }
    /**
     * Deletes only the userData row named "appConfig"; the appConfig table is not touched.
     */
    public void removeUserAppConfig() {
        open();
        database.delete("userData", " dataName = 'appConfig'", null);
        close();
    }

}
