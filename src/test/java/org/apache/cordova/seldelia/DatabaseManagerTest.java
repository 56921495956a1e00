/*
 * Robolectric tests of DatabaseManager over the app's SQLite database. They cover config rows per
 * app version in appConfig, key/value rows in userData, and the schema upgrade from version 1. The
 * config calls are wrapped in open and close, while these tests call the userData helpers without
 * opening. rows counts the userData rows for one key through DatabaseHelper directly, which shows
 * that saving again replaces a row rather than adding one.
 */
package org.apache.cordova.seldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseManager db = new DatabaseManager(context);

    private long rows(String dataName) {
        SQLiteDatabase sql = new DatabaseHelper(context).getReadableDatabase();
        // queryNumEntries counts the userData rows that match the where clause, so 1 means the key
        // has exactly one row.
        return DatabaseUtils.queryNumEntries(sql, "userData", "dataName = ?", new String[] {dataName});
    }

    @Test
    public void configRowsArePerAppVersion() {
        db.open();
        db.insertConfig("163", 1700, "{\"a\":1}");
        db.insertConfig("162", 1600, "{\"a\":0}");
        // updateConfig gives the number of rows changed: 1 for version 163, which is stored, and 0
        // for 164, which has no row.
        assertEquals(1, db.updateConfig("163", 1800, "{\"a\":2}"));
        assertEquals(0, db.updateConfig("164", 1800, "{}"));

        Cursor cur = db.getConfig("163");
        assertEquals(1, cur.getCount());
        cur.moveToFirst();
        // The cursor's columns are _id, dateLastUpdate and cfg, so index 1 is the updated date
        // 1800 and index 2 the new JSON.
        assertEquals(1800, cur.getLong(1));
        assertEquals("{\"a\":2}", cur.getString(2));

        db.deleteConfig("163");
        // deleteConfig removes only the given version, so the row for 162 is still there.
        assertFalse(db.getConfig("163").moveToFirst());
        assertTrue(db.getConfig("162").moveToFirst());
        db.close();
    }

    @Test
    public void userDataKeepsOneRowPerKey() throws Exception {
        assertFalse(db.isDataMigrated());
        db.setDataAsMigrated(true);
        assertTrue(db.isDataMigrated());
        assertEquals(1, rows("isDataMigrated"));

        assertNull(db.getUTMReferral());
        db.saveUTMReferral("utm_source=a");
        // The second save replaces the first, so the value read is b and the row count stays 1.
        db.saveUTMReferral("utm_source=b");
        assertEquals("utm_source=b", db.getUTMReferral());
        assertEquals(1, rows("UTMReferral"));
        db.removeUTMReferral();
        assertNull(db.getUTMReferral());

        db.saveUserSettings(new JSONObject("{\"sound\":true}"));
        db.saveUserSettings(new JSONObject("{\"sound\":false}"));
        assertFalse(db.getUserSettings().getBoolean("sound"));
        assertEquals(1, rows("settings"));
        db.removeUserSettings();
        // After removal, the settings getter gives an empty object rather than null, unlike the
        // UTM referral getter.
        assertEquals("{}", db.getUserSettings().toString());
    }

    @Test
    public void jsonGetterGivesEmptyObjectForUnparsableValue() throws Exception {
        ContentValues values = new ContentValues();
        values.put("dataName", "params");
        values.put("dataValue", "not json");
        // This writes a non-JSON value under params straight into userData, bypassing
        // DatabaseManager, to reach the getter's parse failure.
        new DatabaseHelper(context).getWritableDatabase().insert("userData", null, values);
        assertEquals("{}", db.getUserParams().toString());
    }

    @Test
    public void upgradeFromVersionOneDropsCachedConfigsAndAddsUserData() {
        // This builds a version-1 file by hand at the helper's database path: only the appConfig
        // table, with a row for 163, and user_version set to 1.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DatabaseHelper.DB_NAME), null);
        v1.execSQL("CREATE TABLE appConfig (  _id INTEGER PRIMARY KEY AUTOINCREMENT, appVersion VARCHAR(15) NOT NULL, dateLastUpdate INTEGER NOT NULL,  cfg TEXT );");
        v1.execSQL("INSERT INTO appConfig (appVersion, dateLastUpdate, cfg) VALUES (?, ?, ?)", new Object[] {"163", 1700, "{}"});
        v1.setVersion(1);
        v1.close();

        // Opening through DatabaseManager runs the upgrade. The old config row is expected to be
        // gone and userData usable afterwards.
        db.open();
        assertFalse(db.getConfig("163").moveToFirst());
        db.close();
        db.saveSampleMessage("hello");
        assertEquals("hello", db.getSampleMessage());
    }

    @Test
    public void upgradeKeepsStoredUserData() {
        db.saveUTMReferral("utm_source=a");
        // This marks the current database as version 1, so the next open upgrades it again; the
        // referral saved before must survive that upgrade.
        SQLiteDatabase old = new DatabaseHelper(context).getWritableDatabase();
        old.setVersion(1);
        old.close();
        assertEquals("utm_source=a", db.getUTMReferral());
    }
}
