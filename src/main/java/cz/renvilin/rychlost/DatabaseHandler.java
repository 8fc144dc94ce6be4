/*
 * Keeps a history of speed tests in the SQLite table tests_hist. Each row holds a few sortable
 * columns, and the data column holds the whole TestResult as JSON written by Gson. storeTestResult
 * first deletes the oldest rows so the table never goes past MAX_NUMBER_OF_ITEMS, then inserts.
 * The read methods rebuild TestResult objects from that JSON and set each object's database id
 * from the row _id. onUpgrade rebuilds the table and copies up to 200 rows from the older
 * test_hist table, filling the columns and the JSON from the same TestResult.
 */
package cz.renvilin.rychlost;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.util.ArrayList;

import app.speedtest.TestResult;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onUpgrade when an installed database has a lower version than this,
     * and the migration branch there runs only for versions below 410.
     */
    protected static final int DATABASE_VERSION = 410;

    protected static final String DATABASE_NAME = "net_meter";

    /**
     * Cap on the number of stored rows. It also limits how many rows onUpgrade copies and how many
     * listTestResults returns.
     */
    protected static final int MAX_NUMBER_OF_ITEMS = 200;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Drops and recreates tests_hist, which deletes every stored result; deleteHistory depends on
     * this. Its column names must match the ContentValues keys used in storeTestResult and
     * onUpgrade.
     */
    public void createTable(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS 'tests_hist'";
        db.execSQL(sql);
        db.execSQL("create table tests_hist(_id integer primary key,ip text,testserver text,utime integer,conn_type "
                + "text,conn_dbm int,down_speed integer,up_speed integer,ping_val integer,data text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.log("DBX onUpgrade " + oldVersion + " -> " + newVersion);
        // Only databases older than 410 are migrated; any other old version leaves the table as it
        // is.
        if (oldVersion < 410) {
            String sql = "DROP TABLE IF EXISTS 'tests_hist'";
            db.execSQL(sql);
            db.execSQL("create table tests_hist(_id integer primary key,ip text,testserver text,utime integer,conn_type "
                    + "text,conn_dbm int,down_speed integer,up_speed integer,ping_val integer,data text);");

            // Migrate rows from the old test_hist table into the new tests_hist table
            Cursor c = db.query("test_hist", null, null, null, null, null, null, MAX_NUMBER_OF_ITEMS + "");

            // Old rows are read by column name. The migrated JSON gets some fields the old table
            // had, such as provider, ssid and lan_ip, even though the new table has no columns for
            // them.
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    TestResult testResult = new TestResult();

                    // utime is read as a double and cast to int, which drops any fraction:
                    // 1700000000.9 becomes 1700000000.
                    testResult.setDateTimeInt((int) c.getDouble(c.getColumnIndex("utime")));

                    testResult.setConnType(c.getString(c.getColumnIndex("connection_type")));
                    testResult.setConnProvider(c.getString(c.getColumnIndex("connection_provider")));
                    testResult.setConnSubtype(c.getString(c.getColumnIndex("connection_subtype")));
                    testResult.setConnSsid(c.getString(c.getColumnIndex("connection_ssid")));
                    testResult.setConnected(true);

                    testResult.internetResult.downloadValues.setMedian(c.getInt(c.getColumnIndex("down_speed")));
                    testResult.internetResult.uploadValues.setMedian(c.getInt(c.getColumnIndex("up_speed")));
                    testResult.internetResult.pingValues.setMin(c.getInt(c.getColumnIndex("ping_min")));
                    testResult.internetResult.pingValues.setAverage(c.getInt(c.getColumnIndex("ping_avg")));
                    // The old table kept only an average ping, so that value fills both the
                    // average and the median. ping_val in the new row is later taken from this
                    // median.
                    testResult.internetResult.pingValues.setMedian(c.getInt(c.getColumnIndex("ping_avg")));
                    testResult.internetResult.pingValues.setMax(c.getInt(c.getColumnIndex("ping_max")));
                    testResult.internetResult.meterTestState.setServer(c.getString(c.getColumnIndex("testserver")));

                    String ip = c.getString(c.getColumnIndex("public_ip"));
                    testResult.setPublicIp(ip);

                    testResult.setLanIp(c.getString(c.getColumnIndex("lan_ip")));
                    testResult.setResultFasterThan(c.getInt(c.getColumnIndex("faster_than")));

                    ContentValues values = new ContentValues();

                    values.put("ip", ip);
                    // testserver is written empty here and in storeTestResult, so the server name
                    // is kept only inside the JSON.
                    values.put("testserver", "");
                    values.put("utime", testResult.getDateTimeInt());
                    // conn_type is "M" for mobile connections and "W" for any other.
                    values.put("conn_type", (testResult.isConnIsMobile() ? "M" : "W"));
                    values.put("conn_dbm", testResult.getQualityDbm());
                    values.put("down_speed", testResult.internetResult.downloadValues.getMedian());
                    // Stores the uploadTestValues median only when it is positive and below the
                    // uploadValues median. For example, 800 against 1000 stores 800, while 0
                    // against 1000 stores 1000.
                    if ((testResult.internetResult.uploadTestValues.getMedian() > 0)
                            && (testResult.internetResult.uploadTestValues.getMedian() < testResult.internetResult.uploadValues
                            .getMedian())) {
                        values.put("up_speed", testResult.internetResult.uploadTestValues.getMedian());
                    } else {
                        values.put("up_speed", testResult.internetResult.uploadValues.getMedian());
                    }
                    values.put("ping_val", testResult.internetResult.pingValues.getMedian());
                    // Transient fields are left out of the JSON, so they come back at their
                    // defaults when the JSON is parsed on read.
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
                    String data = gson.toJson(testResult, TestResult.class);

                    values.put("data", data);

                    db.insert("tests_hist", null, values);

                    c.moveToNext();
                }
            }
            c.close();
        }
    }

    /**
     * Returns the row id from db.insert, which is -1 if the insert fails. The ip column takes the
     * publicIp argument, not a value from testResult.
     */
    public long storeTestResult(TestResult testResult, String publicIp) {
        int cnt = listTestCount();
        SQLiteDatabase db = getWritableDatabase();
        // Deletes the lowest _id rows so the table holds 199 rows before the insert. With cnt 200
        // it removes 200-200+1=1 row; with cnt 205 it removes 6. A failed delete is swallowed and
        // the insert still runs.
        if (cnt >= MAX_NUMBER_OF_ITEMS) {
            try {
                db.execSQL("delete from tests_hist where _id in (select _id from tests_hist order by _id asc, utime "
                        + "asc limit " + (cnt - MAX_NUMBER_OF_ITEMS + 1) + ")");
            } catch (Exception e) {
            }
        }

        ContentValues values = new ContentValues();

        values.put("ip", publicIp);
        values.put("testserver", "");
        values.put("utime", testResult.getDateTimeInt());
        values.put("conn_type", (testResult.isConnIsMobile() ? "M" : "W"));
        values.put("conn_dbm", testResult.getQualityDbm());
        values.put("down_speed", testResult.internetResult.downloadValues.getMedian());
        values.put("up_speed", testResult.internetResult.uploadValues.getMedian());
        values.put("ping_val", testResult.internetResult.pingValues.getMedian());
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
        String data = gson.toJson(testResult, TestResult.class);

        values.put("data", data);

        long dbId = db.insert("tests_hist", null, values);
        db.close();
        return dbId;
    }

    /**
     * Returns 0 when the query throws, for example if the table does not exist, so storeTestResult
     * then skips trimming.
     */
    public int listTestCount() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor c = db.rawQuery("select count(*) from tests_hist", null);

            c.moveToFirst();
            int cnt = c.getInt(0);
            c.close();
            return cnt;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A sortOrderInt of 0 sorts descending and any other value ascending. A sortByCol of 1, 2 or 3
     * sorts by download, upload or ping; any other value sorts by _id and then utime. At most
     * MAX_NUMBER_OF_ITEMS results are returned.
     */
    public ArrayList<TestResult> listTestResults(int sortByCol, int sortOrderInt) {
        ArrayList<TestResult> results = new ArrayList<TestResult>();
        SQLiteDatabase db = getReadableDatabase();

        String sortOrder = "asc";
        if (sortOrderInt == 0) {
            sortOrder = "desc";
        }
        String sortCol = "_id " + sortOrder + ", utime " + sortOrder;

        if (sortByCol == 1) {
            sortCol = "down_speed " + sortOrder;
        } else if (sortByCol == 2) {
            sortCol = "up_speed " + sortOrder;
        } else if (sortByCol == 3) {
            sortCol = "ping_val " + sortOrder;
        }

        Cursor c = db.query("tests_hist", null, null, null, null, null, sortCol, MAX_NUMBER_OF_ITEMS + "");

        Gson gson = new Gson();
        String data;

        DebugLog.log("DBX cursor.getCount() " + c.getCount());

        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                data = c.getString(c.getColumnIndex("data"));
                TestResult testResult;
                try {
                    // A row whose JSON fails to parse is skipped without notice, so the list can
                    // be shorter than the cursor count.
                    testResult = gson.fromJson(data, new TypeToken<TestResult>() {
                    }.getType());
                    results.add(testResult);
                    // The id comes from the _id column, not from the JSON, so it matches the row
                    // that deleteTest removes.
                    results.get(results.size() - 1).setDbId(c.getInt(c.getColumnIndex("_id")));

                } catch (Exception e) {
                }
                c.moveToNext();
            }
        }
        c.close();
        return results;
    }

    public boolean deleteTest(long _id) {
        // Only positive ids run the delete. It returns true even when no row had that id.
        if (_id > 0) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from tests_hist where _id=" + _id);
            db.close();
            return true;
        }
        return false;
    }

    public void deleteHistory() {
        SQLiteDatabase db = getWritableDatabase();
        // Recreating the table empties the history; closing the handle afterwards matches
        // storeTestResult and deleteTest.
        createTable(db);
        db.close();
    }

    /**
     * A positive id fetches that row, and zero or a negative id fetches the row with the highest
     * _id. Returns null when no row matches. If the JSON cannot be parsed, it returns a new empty
     * TestResult with no database id set.
     */
    public TestResult listTestResult(long testResultId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        if (testResultId > 0) {
            c = db.query("tests_hist", null, "_id=" + testResultId, null, null, null, "_id desc, utime desc", "1");
        } else {
            c = db.query("tests_hist", null, null, null, null, null, "_id desc, utime desc", "1");
        }

        TestResult testResult;
        String data;
        if (c.getCount() > 0) {
            c.moveToFirst();
            data = c.getString(c.getColumnIndex("data"));
            DebugLog.log("DB: " + data);
            Gson gson = new Gson();
            try {
                testResult = gson.fromJson(data, new TypeToken<TestResult>() {
                }.getType());
                testResult.setDbId(c.getInt(c.getColumnIndex("_id")));

            } catch (Exception ignored) {
                testResult = new TestResult();
            }
            c.close();
            return testResult;
        }
        c.close();
        return null;
    }
}
