/*
 * Names the group table's columns and builds it: createTable formats the statement, logs it, then
 * runs it.
 */
package com.melraro.android.mcu.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class PUGroup implements BaseColumns {

    public static String TABLE_NAME="pugroup";

    public static String COL_NODE_ID="idx";
    public static String COL_GROUP_ID="g_idx";
    public static String COL_PARENT_NODE_ID="p_idx";

    public static String COL_CHILD_COUNT="child_count";
    public static String COL_CHILD_ONLINE_COUNT="child_online_count";

    public static String COL_NAME="name";

    public static void createTable(SQLiteDatabase db){
        // After the table name come seven columns: the node index has no default, while group,
        // parent and both child counts default to 0, and name is text.
        String cmd = String.format(
                    "CREATE TABLE %s(" +
                    "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "%s INTEGER , " +
                    "%s INTEGER default 0, " +
                    "%s INTEGER default 0, " +
                    "%s INTEGER default 0, " +
                    "%s INTEGER default 0, " +
                    "%s VARCHAR(48) " +
                    ")",
                TABLE_NAME,
                _ID,
                COL_NODE_ID,
                COL_GROUP_ID,
                    COL_PARENT_NODE_ID,
                COL_CHILD_COUNT,
                COL_CHILD_ONLINE_COUNT,
                COL_NAME

        );
        // Writes the whole CREATE statement to the info log under the tag "_id" before it runs, so
        // a statement that fails can be read back from the log.
        Log.i("_id",cmd);
        db.execSQL(
                cmd
        );
    }
}
