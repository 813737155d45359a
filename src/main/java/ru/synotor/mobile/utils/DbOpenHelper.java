/*
 * Manages the app's single SQLite database. A shared helper instance opens one writable
 * connection, kept in static fields, either at the app's private database location or in a
 * synotor/db folder under Utils.getExtDirectory(), as the dbstorage preference chooses. A new
 * database gets the three tables from createStatements, while an older one is brought up to
 * schema_ver by the ordered steps in onUpgrade. close resets both static fields, so the next
 * getInstance builds a fresh helper and reads the storage choice again.
 */
package ru.synotor.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.io.File;

public class DbOpenHelper extends SQLiteOpenHelper {
    /**
     * Shared helper and connection; close sets both back to null.
     */
    public static DbOpenHelper instance;
    public static SQLiteDatabase database;
    private static final String db_name = "iqfr.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each increase
     * needs a matching step there.
     */
    private static final int schema_ver = 9;
    /**
     * The current schema at version 9, run by onCreate for a new database; any change here needs a
     * matching onUpgrade step, and the upgrade steps together must produce these same tables. Tabs
     * and extra spaces inside the strings are plain whitespace to SQLite.
     */
    public static final String[] createStatements = {
                "CREATE TABLE data " +
                        " ( k" +
                        "   \t    text PRIMARY KEY, " +
                        "sn " +
                        "\t    text, " +
                        "vrn " +
                        "\t\ttext, " +
                        "ver " +
                        "\t\ttext, " +
                        "reftype" +
                        "\tint, " +
                        "ts" +
                        "     \tdatetime, " +
                        "i1" +
                        "\t        bit, " +
                        "i2" +
                        "\t        bit, " +
                        "adc1       float, " +
                        "adc2       float, " +
                        "adc3       float, " +
                        "adc4       float, " +
                        "adc5       float, " +
                        "adc6       float, " +
                        "f          float, " +
                        "connect    bit, " +
                        "mt         float," +
                        "mt2        float," +
                        "mt3        float," +
                        "sp         float," +
                        "sp2        float," +
                        "sp3        float," +
                        "dr         bit," +
                        "dr2        bit," +
                        "dr3        bit," +
                        "rpm        int," +
                        "conf       int," +
                        "conf2      int," +
                        "conf3      int," +
                        "state      int," +
                        "state2     int," +
                        "state3     int," +
                        "batv       float," +
                        "afzt       float," +
                        "alcnt      int," +
                        "al1        int," +
                        "al2        int," +
                        "al3        int," +
                        "ts_nvalid  bit," +
                        "adc1_nvalid bit," +
                        "adc2_nvalid bit," +
                        "adc3_nvalid bit," +
                        "adc4_nvalid bit," +
                        "adc5_nvalid bit," +
                        "adc6_nvalid bit," +
                        "f_nvalid    bit," +
                        "check_ts   datetime, " +
                        "sn_ts      datetime, " +
                        "vrn_ts     datetime, " +
                        "ver_ts     datetime, " +
                        "reftype_ts datetime, " +
                        "offset     int, " +
                        "corrupted  bit," +
                        "reboot   bit)" ,
            "CREATE TABLE devinfo " +
                        "( sn " +
                        "  \t        text PRIMARY KEY, " +
                        "lastconnect " +
                        "\tdatetime, " +
                        "      ver           " +
                        " text," +
                        "           sensor_name1  " +
                        " text," +
                        "           sensor_name2  " +
                        " text," +
                        "           sensor_name3  " +
                        " text," +
                        "           sensor_name4  " +
                        " text," +
                        "           sensor_name5  " +
                        " text," +
                        "           sensor_name6  " +
                        " text," +
                        "           owner_name    " +
                        " text," +
                        "           sensor_info   " +
                        " blob," +
                        "           mobile_settings" +
                        " blob," +
                        "          btname        " +
                        " text," +
                        "           devtype        " +
                        "text           " +
                        " )",
            "CREATE TABLE wialon " +
                        "( sn " +
                        "  \t        text, " +
                        "ts             datetime, " +
                        "message        text )",
    };

    /**
     * Internal storage yields the bare file name, which SQLiteOpenHelper places in the app's
     * database directory; any other value yields the full external path.
     */
    public static String getDbName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String dbStorage = prefs.getString("dbstorage", "internal");
        return dbStorage.equals("internal") ? db_name : getDbPath(context, false);
    }

    public static String getDbDirectory(Context context) {
        File file = new File(Utils.getExtDirectory() + "/synotor/db/");
        // mkdirs returns false when the folder already exists, so its result is not used, and the
        // path is returned either way.
        file.mkdirs();
        return file.getAbsolutePath();
    }

    public static String getDbPath(Context context, boolean fromPrivate) {
        if (fromPrivate) {
            // This is where the file lives when the helper was given the bare name.
            File path = context.getDatabasePath(db_name);
            return path.getAbsolutePath();
        }
        return getDbDirectory(context) + "/" + db_name;
    }

    /**
     * The storage preference is read only when the helper is built, so a changed dbstorage value
     * takes effect only after close clears instance.
     */
    public static DbOpenHelper getInstance(Context context){
        if (instance == null){
            instance = new DbOpenHelper(context);
        }

        return instance;
    }

    /**
     * Unlike getDbName, this always returns a full path: internal storage maps to the private
     * location and anything else to the external one.
     */
    public static String getPath(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String dbStorage = prefs.getString("dbstorage", "internal");
        return getDbPath(context, dbStorage.equals("internal"));
    }

    public DbOpenHelper(Context context) {
        // A null cursor factory gives default cursors; schema_ver decides whether onCreate or
        // onUpgrade runs when the database is first opened.
        super(context, getDbName(context), null, schema_ver);
    }

    @Override
    public void close() {
        // super.close closes the helper's own database; the static connection is then closed and
        // both fields are cleared so nothing reuses a closed handle.
        super.close();
        if (database != null) {
            database.close();
            database = null;
        }

        instance = null;
    }

    public SQLiteDatabase getDb() {
        // Reopens the connection if it was closed elsewhere; the first open may run onCreate or
        // onUpgrade.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }

        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : createStatements) {
            // Each statement has its own try, so a failing one is logged and the others still run.
            try {
                db.execSQL(statement);
            } catch (Exception e) {
                Log.e("DbOpenHelper", (e.getMessage() == null ? "Unknown Error" : e.getMessage()));
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are separate ifs, not else-ifs, so a database at any old version runs every
        // later step in order; e.g. oldVersion 5 runs the steps for 6, 7, 8 and 9.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE data ADD COLUMN offset int");
            // Existing rows get 0 so the new column is not left null.
            db.execSQL("UPDATE data SET offset = 0");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE data ADD COLUMN corrupted bit");
            // Existing rows get the text 'false', the same value the reboot step writes later.
            db.execSQL("UPDATE data SET corrupted = 'false'");
        }
        if (oldVersion < 4) {
            // Created here without btname and devtype; those columns are added by the version 5
            // and version 8 steps, so the end result matches createStatements.
            db.execSQL("CREATE TABLE devinfo " +
                    "( sn " +
                    "  \t        text PRIMARY KEY, " +
                    "lastconnect " +
                    "\tdatetime, " +
                    "      ver           " +
                    " text," +
                    "           sensor_name1  " +
                    " text," +
                    "           sensor_name2  " +
                    " text," +
                    "           sensor_name3  " +
                    " text," +
                    "           sensor_name4  " +
                    " text," +
                    "           sensor_name5  " +
                    " text," +
                    "           sensor_name6  " +
                    " text," +
                    "           owner_name    " +
                    " text," +
                    "           sensor_info   " +
                    " blob," +
                    "           mobile_settings" +
                    " blob" +
                    "           " +
                    ")");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE devinfo ADD btname text");
        }
        if (oldVersion < 6) {
            // This first wialon table has only a message column; the version 7 step drops it and
            // recreates it with sn and ts, discarding any rows it held.
            db.execSQL("CREATE TABLE wialon " +
                "(message text)");
        }
        if (oldVersion < 7) {
            db.execSQL("DROP TABLE wialon");
            db.execSQL("CREATE TABLE wialon " +
                    "( sn " +
                    "  \t        text, " +
                    "ts             datetime, " +
                    "message        text )");
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE devinfo ADD devtype  text");
        }
        if (oldVersion < 9) {
            // Adds the last data column from createStatements, and existing rows get 'false'.
            db.execSQL("ALTER TABLE data ADD COLUMN reboot bit");
            db.execSQL("UPDATE data SET reboot = 'false'");
        }
    }

}
