/*
 * Lays out a table under the same name as PUGroup, folding camera fields into each group row:
 * coordinates, puid, camera index and an online flag. createTable formats the statement, logs it
 * and runs it. Because both classes name the table pugroup, only one of the two CREATE statements
 * can succeed against one database.
 */
package com.melraro.android.mcu.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class PUGroup1 implements BaseColumns {

    public static String TABLE_NAME="pugroup";

    public static String COL_NODE_ID="idx";
    public static String COL_GROUP_ID="g_idx";
    public static String COL_PARENT_NODE_ID="p_idx";

    public static String COL_CHILD_COUNT="child_count";
    public static String COL_CHILD_ONLINE_COUNT="child_online_count";

    public static String COL_CAMERA_PUID="puid";
    public static String COL_CAMERA_IDX="camera_idx";

    public static String COL_NAME="name";
    public static final String COL_CAMERA_DESC="desc";
    public static final String COL_CAMERA_LNG="lng";
    public static final String COL_CAMERA_LAT="lat";
    public static String COL_ONLINE="online";

    public static void createTable(SQLiteDatabase db){
        // The column order differs from the field order: group, parent and node indices come
        // first, each defaulting to 0, then both counts, coordinates, name, puid, a camera index
        // defaulting to -1 and online defaulting to 0.
        String cmd = String.format(
                    "CREATE TABLE %s(" +
                            "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "%s INTEGER default 0, " +
                            "%s INTEGER default 0, " +
                            "%s INTEGER default 0, " +
                            "%s INTEGER default 0, " +
                            "%s INTEGER default 0, " +
                            "%s float ," +
                            "%s float ," +
                            "%s VARCHAR(48), " +
                            "%s VARCHAR(48), " +
                            "%s INTEGER default -1, " +
                            "%s TINYINT(1) default 0" +
                    ")",
                TABLE_NAME,
                _ID,
                COL_GROUP_ID,
                COL_PARENT_NODE_ID,
                COL_NODE_ID,
                COL_CHILD_COUNT,
                COL_CHILD_ONLINE_COUNT,
                COL_CAMERA_LNG,
                COL_CAMERA_LAT,
                COL_NAME,
                COL_CAMERA_PUID,
                COL_CAMERA_IDX,
                COL_ONLINE

        );
        // Logs the statement under the tag "_id", as PUGroup does, so both layouts can be told
        // apart in the log.
        Log.i("_id",cmd);
        db.execSQL(
                cmd
        );
    }
}
